package fr.alvoro.creator

/** Un média : identifiant, genre, nom de fichier, taille, mime et date de création. */
data class MediaItem(
    val id: String,
    val kind: String,
    val filename: String,
    val size: Long,
    val mime: String,
    val createdAt: String = "",
)
