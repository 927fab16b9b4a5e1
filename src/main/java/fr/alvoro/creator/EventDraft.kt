/*
 * Holds an event draft and builds one JSON object from it, leaving the schedule to its own toJson.
 */
package fr.alvoro.creator

/** Brouillon d'évènement : planification et contenu. Le rappel est en minutes
 *  (null = aucun) ; [skippedDates] = les jours d'occurrence ignorés. */
data class EventDraft(
    val title: String,
    val note: String?,
    val schedule: Schedule,
    val endTime: String?,
    val reminderMinutes: Int?,
    val visible: Boolean = true,
    val enabled: Boolean = true,
    val skippedDates: List<String> = emptyList(),
) {
    fun toJson(): org.json.JSONObject = org.json.JSONObject()
        .put("title", title)
        .put("note", note ?: org.json.JSONObject.NULL)
        .put("schedule", schedule.toJson())
        .put("endTime", endTime ?: org.json.JSONObject.NULL)
        .put("reminderMinutes", reminderMinutes ?: org.json.JSONObject.NULL)
        .put("visible", visible)
        .put("enabled", enabled)
        .put("skippedDates", org.json.JSONArray(skippedDates))
}
