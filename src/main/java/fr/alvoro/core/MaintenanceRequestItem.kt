/*
 * One listed maintenance session: installer, reason, status, request time and optional expiry.
 */
package fr.alvoro.core

data class MaintenanceRequestItem(
    val id: String,
    val installerName: String,
    val reason: String,
    val status: String,
    val requestedAt: Long,
    val expiresAt: Long?,
    val suspendEscalation: Boolean,
)
