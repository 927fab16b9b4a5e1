package fr.alvoro.core

/** Une alerte en attente : une tablette sans réponse. */
data class PendingAlert(
    val id: String,
    val tabletId: String,
    val label: String,
    val detail: String,
    val createdAt: Long,
)
