package fr.alvoro.creator

/** Caméra métier. */
data class BoxCamera(
    val id: String,
    val name: String,
    val roomId: String,
    val busyBy: String?,
)
