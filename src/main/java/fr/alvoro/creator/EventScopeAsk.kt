package fr.alvoro.creator

/**
 * Une question de portée en attente pour un événement du planning.
 * [visible] et [enabled] peuvent rester null.
 */
data class EventScopeAsk(
    val event: PlanningEvent,
    val visible: Boolean?,
    val enabled: Boolean?,
)
