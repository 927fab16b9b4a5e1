package fr.alvoro.aidant

/** Une ligne du journal : un événement lisible, titré et situé dans le temps. */
internal data class JournalLine(
    val id: Long,
    val at: Long,
    val emoji: String,
    val title: String,
    val detail: String,
)
