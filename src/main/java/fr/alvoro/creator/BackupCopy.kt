package fr.alvoro.creator

/** Une sauvegarde présente sur un emplacement. */
// A backup copy the box accepted in its staging zone.
data class BackupCopy(
    val name: String,
    val createdAt: Long,
    val schema: Int,
)
