/*
 * Serializes an escalation plan to JSON. The aidant ids become an array and the mode becomes its
 * key, so CALL gives "call".
 */
package fr.alvoro.creator

import org.json.JSONArray
import org.json.JSONObject

/**
 * Plan d'escalade : aidants à prévenir et mode de contact.
 */
data class Escalation(
    val aidantIds: List<String>,
    val mode: EscalationMode = EscalationMode.NOTIFY,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("aidantIds", JSONArray(aidantIds))
        .put("mode", mode.key)
}
