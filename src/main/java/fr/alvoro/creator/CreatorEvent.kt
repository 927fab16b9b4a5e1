/*
 * Parses a server event object into an id, a version and an editable draft, reading the draft
 * fields from the same flat JSON object. The id, version, title and schedule are required and
 * throw when missing. reminderMinutes is null when the key is absent or null. visible and enabled
 * default to true, and absent skipped dates become an empty list.
 */
package fr.alvoro.creator

import org.json.JSONObject

data class CreatorEvent(val id: String, val version: Int, val draft: EventDraft) {
    companion object {
        fun fromJson(json: JSONObject): CreatorEvent = CreatorEvent(
            id = json.getString("id"),
            version = json.getInt("version"),
            draft = EventDraft(
                title = json.getString("title"),
                note = json.stringOrNull("note"),
                schedule = Schedule.fromJson(json.getJSONObject("schedule")),
                endTime = json.stringOrNull("endTime"),
                reminderMinutes = if (json.isNull("reminderMinutes")) null else json.getInt("reminderMinutes"),
                visible = json.optBoolean("visible", true),
                enabled = json.optBoolean("enabled", true),
                skippedDates = json.optJSONArray("skippedDates")?.let { array ->
                    (0 until array.length()).map { i -> array.getString(i) }
                } ?: emptyList(),
            ),
        )
    }
}
