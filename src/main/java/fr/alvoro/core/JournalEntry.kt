package fr.alvoro.core

/** Une entrée du journal. */
data class JournalEntry(
    val id: Long,
    val at: Long,
    val kind: String,
    val actorName: String?,
    val actorRole: String?,
    val data: Map<String, String>
)
