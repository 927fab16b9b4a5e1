package fr.alvoro.core

/** The aidant assigned to a household. */
data class AidantInfo(val id: String, val login: String, val displayName: String)
