/*
 * Holds a replaceable hook that receives the editor's exit action and runs it once approved.
 */
package fr.alvoro.creator

/**
 * L'écluse par laquelle l'éditeur demande l'accord de l'autrice AVANT de fermer.
 *
 * [request] reçoit l'action de sortie, à lancer une fois l'accord donné.
 */
class EditorGate {
    var request: ((onLeave: () -> Unit) -> Unit)? = null
}
