package fr.alvoro.core

/** Une demande en attente de son approbation. */
data class PasswordRequest(
    val id: String,
    val userId: String,
    val login: String,
    val displayName: String,
    val createdAt: Long,
)
