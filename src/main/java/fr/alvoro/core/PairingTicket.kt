package fr.alvoro.core

/**
 * Une demande de jumelage ouverte par cette tablette.
 *
 * Deux façons d'approuver, c'est pour ça qu'on garde les deux secrets au lieu d'en choisir un.
 *
 * - [qrPayload] : le lien à lire en QR.
 * - [code] : le code affiché en clair, à retaper à la main.
 */
data class PairingTicket(
    val requestId: String,
    val secret: String,
    val code: String,
    val expiresAt: Long,
) {
    /** Le lien à encoder en QR, pointant vers [serverUrl]. */
    fun qrPayload(serverUrl: String) = TabletPairing.link(serverUrl, requestId, secret)

    /** Le code formaté pour l'affichage. */
    val codeDisplay: String get() = TabletPairing.displayCode(code)
}
