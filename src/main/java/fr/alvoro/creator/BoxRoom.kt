package fr.alvoro.creator

/**
 * Une pièce du foyer.
 *  - `tabletId` : la tablette liée à cette pièce, ou null.
 *  - `sensorCount` : nombre de capteurs attribués à la pièce.
 */
data class BoxRoom(
    val id: String,
    val name: String,
    val tabletId: String?,
    val sensorCount: Int,
)
