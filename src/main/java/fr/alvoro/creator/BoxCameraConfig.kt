package fr.alvoro.creator

/**
 * Fiche complète d'une caméra, plus riche que [BoxCamera] ; `hasCredentials`
 * dit seulement si des identifiants existent.
 */
data class BoxCameraConfig(
    val id: String,
    val name: String,
    val roomId: String,
    val address: String,
    val addressSub: String?,
    val hasCredentials: Boolean,
    val access: Set<String>,
)
