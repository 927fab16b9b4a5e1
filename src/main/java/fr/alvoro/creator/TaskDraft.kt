/*
 * Holds the task form's state as an immutable value and turns it into the JSON object sent for a
 * task. Every key is always written except `draft`, so a reader of the JSON sees absent parts as
 * explicit nulls.
 */
package fr.alvoro.creator

import org.json.JSONArray
import org.json.JSONObject

/** The creation form's own model. */
data class TaskDraft(
    val title: String = "",
    val schedule: Schedule? = null,
    val parent: ParentLink? = null,
    val content: Content = Content(ContentKind.QUESTION, null, null),
    val visible: Boolean = true,
    val enabled: Boolean = true,
    val skippedDates: List<String> = emptyList(),
    val repeat: Repeat? = null,
    val escalation: Escalation? = null,
    /** Marks a card that is still incomplete; sent as `draft` only when true. */
    val isDraft: Boolean = false,
) {
    fun toJson(): JSONObject {
        // The title is trimmed here, so stray spaces never reach the server. A missing schedule,
        // parent, repeat or escalation becomes `JSONObject.NULL` rather than an omitted key. The
        // skipped dates are wrapped in a `JSONArray` in list order.
        val o = JSONObject()
            .put("title", title.trim())
            .put("schedule", schedule?.toJson() ?: JSONObject.NULL)
            .put("parent", parent?.toJson() ?: JSONObject.NULL)
            .put("content", content.toJson())
            .put("visible", visible)
            .put("enabled", enabled)
            .put("skippedDates", JSONArray(skippedDates))
            .put("repeat", repeat?.toJson() ?: JSONObject.NULL)
            .put("escalation", escalation?.toJson() ?: JSONObject.NULL)
        // The flag is only written when true; `"draft": false` is never emitted.
        if (isDraft) o.put("draft", true)
        return o
    }
}
