/*
 * Pairs a content kind with an optional media id and question text, and converts it to and from
 * JSON.
 */
package fr.alvoro.creator

import org.json.JSONObject

data class Content(
    val kind: ContentKind,
    val mediaId: String?,
    val questionText: String?,
) {
    /**
     * Null values are written as JSON null so every key is always present, and kind is written by
     * its key.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("kind", kind.key)
        .put("mediaId", mediaId ?: JSONObject.NULL)
        .put("questionText", questionText ?: JSONObject.NULL)

    companion object {
        fun fromJson(json: JSONObject): Content {
            // An unknown kind falls back to QUESTION, but a missing kind key throws.
            val kind = ContentKind.from(json.getString("kind"))
            return Content(
                kind = kind,
                mediaId = json.stringOrNull("mediaId"),
                questionText = json.stringOrNull("questionText"),
            )
        }
    }
}
