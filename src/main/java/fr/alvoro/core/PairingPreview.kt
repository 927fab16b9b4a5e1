package fr.alvoro.core

/** Demande en attente d'approbation. */
data class PairingPreview(
    val requestId: String,
    val deviceName: String,
    val expiresAt: Long,
)
