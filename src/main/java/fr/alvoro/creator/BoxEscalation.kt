package fr.alvoro.creator

/** Escalade d'une tâche. */
data class BoxEscalation(
    val id: String,
    val at: Long,
    val taskTitle: String,
    val tabletLabel: String,
    val mode: String,
    val state: String,
    val by: String?,
    val resolvedAt: Long? = null,
)
