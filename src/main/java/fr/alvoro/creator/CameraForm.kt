package fr.alvoro.creator

/** Formulaire de saisie d'une caméra. */
data class CameraForm(
    val name: String,
    val roomId: String,
    val rtspMain: String,
    val rtspSub: String? = null,
    val username: String? = null,
    val password: String? = null,
)
