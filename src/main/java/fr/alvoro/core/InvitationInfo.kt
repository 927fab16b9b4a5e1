package fr.alvoro.core

/**
 * Code d'invitation d'un foyer. [expiresAt] est un epoch en millisecondes.
 */
data class InvitationInfo(
    val code: String,
    val expiresAt: Long
)
