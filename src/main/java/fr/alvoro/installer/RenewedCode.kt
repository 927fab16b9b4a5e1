/*
 * Holds a renewed household code together with its expiry time.
 */
package fr.alvoro.installer

data class RenewedCode(val householdId: String, val householdName: String, val code: String, val expiresAt: Long)
