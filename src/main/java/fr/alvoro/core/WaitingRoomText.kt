/*
 * Turns a waiting-room aidant's flags into a status line and decides whether that aidant can be
 * called.
 */
package fr.alvoro.core

object WaitingRoomText {
    /** État d'un aidant précis sur la salle d'attente ; null si aucun aidant. */
    fun aidantState(aidant: WaitingAidant?): String? = when {
        aidant == null -> null
        // Checks run in order, so an aidant who is both online and in a call is shown as in a
        // call.
        aidant.inCall -> "📞 déjà en appel"
        aidant.online -> "\uD83D\uDFE2 en ligne"
        // Hors ligne : un aidant SANS téléphone enregistré ne peut pas être
        // prévenu par notification.
        !aidant.reachable -> "⚪ hors ligne, pas de téléphone enregistré"
        else -> "⚪ hors ligne (sera prévenu par notification)"
    }

    /** L'aidant choisi peut recevoir l'appel ? En ligne, il répond ; hors ligne, il faut un téléphone. */
    fun canCall(aidant: WaitingAidant?): Boolean =
        aidant == null || (!aidant.inCall && (aidant.online || aidant.reachable))
}
