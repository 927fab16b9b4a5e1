/*
 * Bundles a login, its verifier, an Account and a save time.
 */
package fr.alvoro.core

/**
 * As a data class, equality compares all four fields, savedAt included.
 */
data class CachedLogin(val login: String, val verifier: String, val account: Account, val savedAt: Long)
