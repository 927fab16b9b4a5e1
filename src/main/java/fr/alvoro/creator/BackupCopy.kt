package fr.alvoro.creator

/** Une sauvegarde présente sur un emplacement. */
data class BackupCopy(
    val name: String,
    val createdAt: Long,
    val schema: Int,
)
