package fr.alvoro.core

/** Autorisation Wi-Fi : un jeton et sa date d'expiration. */
data class WifiAuthorization(val token: String, val expiresAt: Long)
