package fr.alvoro.creator

/**
 * État d’appairage de la box.
 *
 *  - `open` : la fenêtre d’appairage est ouverte ;
 *  - `until` : fin de la fenêtre, ou null ;
 *  - `bridgeOnline` : la passerelle joint la box.
 */
data class BoxPairing(
    val open: Boolean,
    val until: Long?,
    val bridgeOnline: Boolean,
)
