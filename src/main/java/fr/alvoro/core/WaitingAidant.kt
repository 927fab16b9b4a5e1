package fr.alvoro.core

/** Un aidant vu sur la salle d'attente.
 *  [reachable] = a un téléphone enregistré (joignable par notification). */
data class WaitingAidant(
    val id: String,
    val displayName: String,
    val online: Boolean,
    val inCall: Boolean,
    val reachable: Boolean,
)
