package fr.alvoro.creator

import org.json.JSONObject

/** Une ligne du journal. */
// One entry of the box-side journal, returned by GET /journal.
data class BoxJournalEntry(
    val id: Long,
    val at: Long,
    val kind: String,
    val runId: String?,
    val taskId: String?,
    val data: JSONObject?,
)
