package fr.alvoro.core

/** Pending alerts, plus the box outage if there is one. */
data class AlertsOverview(
    val alerts: List<PendingAlert>,
    val boxOutage: BoxOutage?,
)
