package fr.alvoro.aidant

import fr.alvoro.creator.BoxRoute

/** Liaison résolue vers le boîtier : route et accès, chacun null s'il n'est pas disponible. */
data class BoxLink(
    val route: BoxRoute?,
    val access: CreatorAccess?,
    val boxUrl: String,
)
