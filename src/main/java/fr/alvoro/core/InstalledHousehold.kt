package fr.alvoro.core

/**
 * Un foyer auquel l'appareil est lié. [boxId] = identifiant du boîtier du foyer.
 */
data class InstalledHousehold(
    val householdId: String,
    val householdName: String,
    val boxId: String,
    val invitation: InvitationInfo
)
