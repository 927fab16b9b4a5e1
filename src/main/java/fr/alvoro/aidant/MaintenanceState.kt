/*
 * Bundles the maintenance data into one immutable value.
 */
package fr.alvoro.aidant

import fr.alvoro.core.ActiveMaintenance
import fr.alvoro.core.BlockedInstaller
import fr.alvoro.core.MaintenanceRequestItem

/**
 * Every field defaults to null or an empty list, so MaintenanceState() holds nothing at all.
 */
data class MaintenanceState(
    val active: ActiveMaintenance? = null,
    val pending: List<MaintenanceRequestItem> = emptyList(),
    val session: MaintenanceRequestItem? = null,
    val blocked: List<BlockedInstaller> = emptyList(),
)
