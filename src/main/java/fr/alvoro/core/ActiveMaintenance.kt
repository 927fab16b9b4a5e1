package fr.alvoro.core

/** An active maintenance window. */
data class ActiveMaintenance(
    val installerName: String,
    val expiresAt: Long,
    val suspendEscalation: Boolean,
)
