/*
 * Decodes one page of journal JSON into its entries and the cursor for the next request.
 */
package fr.alvoro.core

import org.json.JSONObject

/**
 * Une page du journal. [nextBefore] = valeur à passer pour la page suivante, ou
 * null quand il n'y a plus rien.
 */
data class JournalPage(
    val entries: List<JournalEntry>,
    val nextBefore: Long?
) {
    companion object {
        fun parse(json: JSONObject): JournalPage {
            val array = json.optJSONArray("entries")
            // A missing entries array gives an empty page. The !! only runs when the length is
            // above zero, so the array is non-null there.
            val entries = (0 until (array?.length() ?: 0)).map { i ->
                val o = array!!.getJSONObject(i)
                // Empty name and role strings become null, the same as a missing actor.
                val actor = o.optJSONObject("actor")
                val data = o.optJSONObject("data")
                JournalEntry(
                    id = o.getLong("id"),
                    at = o.getLong("at"),
                    kind = o.getString("kind"),
                    actorName = actor?.optString("name")?.takeIf { it.isNotEmpty() },
                    actorRole = actor?.optString("role")?.takeIf { it.isNotEmpty() },
                    data = data.toStringMap()
                )
            }
            // A nextBefore that is absent or JSON null gives null, which tells the caller to stop
            // paging.
            val next = if (json.isNull("nextBefore")) null
                else if (json.has("nextBefore")) json.getLong("nextBefore") else null
            return JournalPage(entries, next)
        }
    }
}
