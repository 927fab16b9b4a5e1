package fr.alvoro.core

/** Un foyer visible depuis le poste d'installation. */
data class HouseholdInfo(val id: String, val name: String)
