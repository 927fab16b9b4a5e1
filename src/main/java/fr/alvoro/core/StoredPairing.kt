/*
 * Turns a label id and its pairing session into one flat JSON object and back, with matching keys
 * on both sides.
 */
package fr.alvoro.core

import org.json.JSONException
import org.json.JSONObject

data class StoredPairing(val labelId: String, val session: PairingSession) {
    fun toJson(): JSONObject = JSONObject()
        .put("labelId", labelId).put("boxId", session.boxId)
        .put("pairingToken", session.pairingToken).put("expiresAt", session.expiresAt)

    companion object {
        // A missing or wrongly typed key makes the getters throw JSONException.
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): StoredPairing {
            val session = PairingSession(
                json.getString("boxId"), json.getString("pairingToken"), json.getLong("expiresAt"))
            return StoredPairing(json.getString("labelId"), session)
        }
    }
}
