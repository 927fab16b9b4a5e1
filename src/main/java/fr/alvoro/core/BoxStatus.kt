package fr.alvoro.core

/** Instantané de l'état du boîtier. */
data class BoxStatus(
    /** État du boîtier, ou null. */
    val state: String?,
    /** Identifiant d'étiquette, ou null. */
    val labelId: String?,
    /** Dernière fois vu, ou null. */
    val lastSeenAt: Long?,
)
