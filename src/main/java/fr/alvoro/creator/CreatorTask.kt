/*
 * Reads a flat task JSON object into a CreatorTask, gathering every field except id, version and
 * the two timestamps into a nested TaskDraft. The list-facing title, parent id and draft flag are
 * then read back from that draft rather than stored a second time.
 */
package fr.alvoro.creator

import org.json.JSONObject

/**
 * Une tache : identifiant, version, brouillon et dates de creation et de mise a jour.
 *
 * Le brouillon porte le vrai contenu ; le titre, le parent et l'etat de brouillon en sont une
 * projection exposee pour la liste.
 */
data class CreatorTask(
    val id: String,
    val version: Int,
    val draft: TaskDraft,
    val createdAt: String,
    val updatedAt: String,
) {
    /**
     * Computed on every access, so a copy with a new draft changes title, parentId and isDraft
     * together.
     */
    val title: String get() = draft.title
    val parentId: String? get() = draft.parent?.taskId
    val isDraft: Boolean get() = draft.isDraft

    /**
     * id, version, title, content and escalation's aidantIds are required and throw JSONException
     * when absent; visible and enabled default to true, draft to false, and a missing skippedDates
     * array gives an empty list. EscalationMode.from receives null when mode is absent or JSON
     * null.
     */
    companion object {
        /** Lit la tache depuis son JSON a plat. */
        fun fromJson(json: JSONObject): CreatorTask = CreatorTask(
            id = json.getString("id"),
            version = json.getInt("version"),
            createdAt = json.optString("createdAt"),
            updatedAt = json.optString("updatedAt"),
            draft = TaskDraft(
                title = json.getString("title"),
                schedule = json.objectOrNull("schedule")?.let { Schedule.fromJson(it) },
                parent = json.objectOrNull("parent")?.let { ParentLink.fromJson(it) },
                content = Content.fromJson(json.getJSONObject("content")),
                visible = json.optBoolean("visible", true),
                enabled = json.optBoolean("enabled", true),
                skippedDates = json.optJSONArray("skippedDates")?.let { arr ->
                    (0 until arr.length()).map { arr.getString(it) }
                }.orEmpty(),
                repeat = json.objectOrNull("repeat")?.let {
                    // Once a repeat object is present, both count and delayMinutes must be there;
                    // a missing one throws instead of defaulting.
                    Repeat(it.getInt("count"), it.getInt("delayMinutes"))
                },
                escalation = json.objectOrNull("escalation")?.let { esc ->
                    Escalation(
                        aidantIds = esc.getJSONArray("aidantIds").let { a ->
                            (0 until a.length()).map { a.getString(it) }
                        },
                        mode = EscalationMode.from(
                            if (esc.has("mode") && !esc.isNull("mode")) esc.getString("mode") else null
                        ),
                    )
                },
                isDraft = json.optBoolean("draft", false),
            ),
        )
    }
}
