/*
 * Builds a planning event from its JSON object. Only "id" and "date" are read strictly, and every
 * other field falls back to a default when it is missing.
 */
package fr.alvoro.creator

import org.json.JSONObject

data class PlanningEvent(
    val id: String,
    val source: String,            // "manual" | "calendar"
    val sourceName: String,
    val color: String?,
    val title: String,
    val note: String?,
    val date: String,
    val start: String?,
    val end: String?,
    val reminderMinutes: Int?,     // rappel N minutes avant, ou null
    val uid: String,               // repli sur l'id si absent
    val recurring: Boolean,
    val sourceId: String,          // "" si absent
    val visible: Boolean,          // visible par défaut
    val enabled: Boolean,          // activé par défaut
) {
    /**
     * True only when the source is exactly "calendar", so the "manual" default counts as not
     * imported.
     */
    val imported: Boolean get() = source == "calendar"

    companion object {
        /**
         * reminderMinutes is null when its key is null or missing, and also when the value is not
         * a positive number, so 0 or -5 give null. An empty or missing uid takes the id. source
         * defaults to "manual", while visible and enabled default to true.
         */
        fun fromJson(json: JSONObject): PlanningEvent = PlanningEvent(
            id = json.getString("id"),
            source = json.optString("source", "manual"),
            sourceName = json.optString("sourceName"),
            color = json.stringOrNull("color"),
            title = json.optString("title"),
            note = json.stringOrNull("note"),
            date = json.getString("date"),
            start = json.stringOrNull("start"),
            end = json.stringOrNull("end"),
            reminderMinutes = if (json.isNull("reminderMinutes")) null
            else json.optInt("reminderMinutes").takeIf { it > 0 },
            uid = json.optString("uid").ifEmpty { json.getString("id") },
            recurring = json.optBoolean("recurring", false),
            sourceId = json.optString("sourceId"),
            visible = json.optBoolean("visible", true),
            enabled = json.optBoolean("enabled", true),
        )
    }
}
