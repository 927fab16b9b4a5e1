package fr.alvoro.creator

/**
 * Route choisie vers la box : `base` est l’URL directe de la box, ou
 * `{serveur}/api/relay/{foyer}` via le serveur.
 * `viaServer` indique le passage par le serveur.
 */
data class BoxRoute(
    val base: String,
    val viaServer: Boolean,
)
