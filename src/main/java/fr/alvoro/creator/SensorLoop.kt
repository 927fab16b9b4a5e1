/*
 * Stores a bounded loop as JSON and reads it back.
 */
package fr.alvoro.creator

import org.json.JSONObject

/** Boucle bornée : intervalle en minutes et nombre maximal d'exécutions. */
data class SensorLoop(val intervalMinutes: Int, val maxRuns: Int) {
    fun toJson(): JSONObject = JSONObject()
        .put("intervalMinutes", intervalMinutes)
        .put("maxRuns", maxRuns)

    companion object {
        // getInt throws JSONException when either key is missing or not convertible to an int.
        fun fromJson(json: JSONObject) = SensorLoop(
            json.getInt("intervalMinutes"),
            json.getInt("maxRuns"),
        )
    }
}
