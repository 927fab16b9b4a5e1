package fr.alvoro.core

/**
 * Une session de jumelage que la tablette peut reprendre : déjà engagée auprès d'une box, valable
 * jusqu'à [expiresAt].
 */
data class PairingSession(
    val boxId: String,
    val pairingToken: String,
    val expiresAt: Long,
    /** Vrai si la box était signalée en ligne. */
    val boxOnline: Boolean = false,
)
