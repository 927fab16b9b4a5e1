package fr.alvoro.core

/**
 * Statut d'une session de maintenance.
 */
data class MaintenanceInfo(
    val id: String,
    val status: String,
    val expiresAt: Long?,
    val suspendEscalation: Boolean,
    val householdId: String? = null,
)
