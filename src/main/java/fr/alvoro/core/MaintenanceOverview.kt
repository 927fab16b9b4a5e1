package fr.alvoro.core

/**
 * Vue d'ensemble de la maintenance : sessions et installateurs bloqués.
 */
data class MaintenanceOverview(
    val sessions: List<MaintenanceRequestItem>,
    val blocked: List<BlockedInstaller>,
)
