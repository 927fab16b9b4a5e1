/*
 * Serializes repeat options as a JSON object with keys count and delayMinutes.
 */
package fr.alvoro.creator

import org.json.JSONObject

/** Options de répétition d'un programme. */
data class Repeat(val count: Int, val delayMinutes: Int) {
    fun toJson(): JSONObject = JSONObject().put("count", count).put("delayMinutes", delayMinutes)
}
