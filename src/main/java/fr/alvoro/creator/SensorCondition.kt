/*
 * Converts a sensor presence condition to and from JSON, storing presence as a state string.
 */
package fr.alvoro.creator

import org.json.JSONObject

data class SensorCondition(val sensorId: String, val present: Boolean) {
    fun toJson(): JSONObject = JSONObject()
        .put("sensorId", sensorId)
        .put("state", if (present) "present" else "absent")

    companion object {
        // Only "absent" reads as false, so a missing state means present.
        fun fromJson(json: JSONObject) = SensorCondition(
            json.getString("sensorId"),
            json.optString("state") != "absent",
        )
    }
}
