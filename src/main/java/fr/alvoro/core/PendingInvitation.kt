package fr.alvoro.core

/** Une installation en attente du poste, sans son code. */
data class PendingInvitation(
    val householdId: String,
    val householdName: String,
    val createdAt: Long,
    val expiresAt: Long,
    val expired: Boolean,
)
