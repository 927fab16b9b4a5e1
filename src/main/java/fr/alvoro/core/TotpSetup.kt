package fr.alvoro.core

/** Secret TOTP et URI otpauth associée (QR, saisie manuelle). */
data class TotpSetup(val secret: String, val otpauthUrl: String)
