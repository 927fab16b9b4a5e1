package fr.alvoro.aidant

/** Accès au serveur : jeton, adresse du serveur et foyer éventuel. */
data class CreatorAccess(val token: String, val serverUrl: String, val householdId: String?)
