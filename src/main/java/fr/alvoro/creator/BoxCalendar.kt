/*
 * Holds one calendar's state and builds it from a JSON object, where id and name are required and
 * the other fields fall back to defaults or null.
 */
package fr.alvoro.creator

import org.json.JSONObject

/** État d'un calendrier. */
data class BoxCalendar(
    val id: String,
    val name: String,
    val source: String,
    val host: String?,
    val color: String,
    val enabled: Boolean,
    val reminderMinutes: Int?,
    val lastSync: Long?,
    val lastError: String?,
    val eventCount: Int,
) {
    companion object {
        /**
         * getString throws when id or name is absent; missing enabled gives true and missing
         * eventCount gives 0. isNull is true for a missing key or JSON null, so reminderMinutes
         * and lastSync become null then, while a non-numeric lastSync makes getLong throw.
         */
        fun fromJson(json: JSONObject) = BoxCalendar(
            id = json.getString("id"),
            name = json.getString("name"),
            source = json.optString("source"),
            host = json.stringOrNull("host"),
            color = json.optString("color", "#3B7DD8"),
            enabled = json.optBoolean("enabled", true),
            reminderMinutes = if (json.isNull("reminderMinutes")) null else json.optInt("reminderMinutes"),
            lastSync = if (json.isNull("lastSync")) null else json.getLong("lastSync"),
            lastError = json.stringOrNull("lastError"),
            eventCount = json.optInt("eventCount"),
        )
    }
}
