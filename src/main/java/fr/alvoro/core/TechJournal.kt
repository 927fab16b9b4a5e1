package fr.alvoro.core

import org.json.JSONObject

/** Parses pages of the technical journal into plain data. */
object TechJournal {

    /** One page: entries plus the cursor for the next page. */
    fun parsePage(json: JSONObject): JournalPage {
        val array = json.optJSONArray("entries")
        val entries = (0 until (array?.length() ?: 0)).map { i ->
            val e = array!!.getJSONObject(i)
            val tablet = e.optString("tabletLabel").takeIf { it.isNotEmpty() && !e.isNull("tabletLabel") }
            val detail = e.optJSONObject("detail").toStringMap()
            JournalEntry(
                e.getLong(""), e.getLong(""), "tech.${e.getString("status")}", null, null,
                tablet?.let { mapOf("tablet" to it) + detail } ?: detail,
            )
        }
        val nextBefore = if (json.isNull("nextBefore") || !json.has("nextBefore")) null
        else json.getLong("nextBefore")
        return JournalPage(entries, nextBefore)
    }
}
