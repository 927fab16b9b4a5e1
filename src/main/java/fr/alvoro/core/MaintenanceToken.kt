package fr.alvoro.core

/**
 * Jeton de session de maintenance.
 */
data class MaintenanceToken(
    val token: String,
    val expiresAt: Long,
    val householdId: String,
)
