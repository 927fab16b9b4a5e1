/*
 * Holds one saved task change for a box and aidant, with its last error and conflict flag, and
 * converts it to and from JSON. toJson nests the draft as a task object stamped with the id and
 * version, and fromJson reads it back through CreatorTask.fromJson.
 */
package fr.alvoro.creator

import org.json.JSONException
import org.json.JSONObject

/**
 * Une tâche non encore envoyée : création si [baseVersion] est nul,
 * sinon édition de la version indiquée.
 */
data class UnsentTask(
    val taskId: String,
    val boxId: String,
    val aidantId: String,
    val baseVersion: Int?,
    val draft: TaskDraft,
    val savedAt: Long,
    val lastError: String? = null,
    val conflict: Boolean = false,
) {
    val isCreation get() = baseVersion == null

    fun toJson(): JSONObject = JSONObject()
        .put("taskId", taskId)
        .put("boxId", boxId)
        .put("aidantId", aidantId)
        .put("baseVersion", baseVersion ?: JSONObject.NULL)
        .put("draft", draft.toJson().put("id", taskId).put("version", baseVersion ?: 0))
        .put("savedAt", savedAt)
        .put("lastError", lastError ?: JSONObject.NULL)
        .put("conflict", conflict)

    companion object {
        // The get calls throw on a missing or mistyped key, while conflict falls back to false
        // when absent.
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject) = UnsentTask(
            taskId = json.getString("taskId"),
            boxId = json.getString("boxId"),
            aidantId = json.getString("aidantId"),
            baseVersion = if (json.isNull("baseVersion")) null else json.getInt("baseVersion"),
            draft = CreatorTask.fromJson(json.getJSONObject("draft")).draft,
            savedAt = json.getLong("savedAt"),
            lastError = json.stringOrNull("lastError"),
            conflict = json.optBoolean("conflict", false),
        )
    }
}
