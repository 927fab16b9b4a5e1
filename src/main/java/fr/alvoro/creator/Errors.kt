/*
 * Turns any failure into a French message for the user. Errors that are not API errors give their
 * own message. API errors are checked against reachability first, then the HTTP status, then the
 * server's error code.
 */
package fr.alvoro.creator

import fr.alvoro.core.ApiException

/** Traduit une exception en message lisible. */
fun creatorMessage(error: Throwable): String {
    if (error !is ApiException) return error.message ?: "Erreur inattendue."
    // The first match wins. For example, a 401 that carries errorCode "locked" gives the session
    // message, because status checks run before code checks.
    return when {
        error.unreachable -> "Le boîtier est injoignable pour le moment (éteint ou hors ligne). Réessaie dans un instant."
        error.code == 401 -> "Ta session a expiré : reconnecte-toi."
        error.code == 403 -> "Tu n'as pas le droit de faire cela."
        error.errorCode == "version_conflict" ->
            "Un autre aidant a modifié cette tâche entre-temps. Recharge-la avant de réessayer."
        error.errorCode == "locked" -> "Un autre aidant est en train de modifier cette tâche."
        error.errorCode == "has_children" -> "Cette tâche a des sous-tâches : supprime-les d'abord."
        error.errorCode == "already_running" -> "Cette tâche est déjà en cours."
        error.errorCode == "duplicate" -> "Ce nom existe déjà."
        error.errorCode == "not_found" -> "Cette tâche n'existe plus."
        error.errorCode == "media_in_use" ->
            "Ce média est utilisé par des tâches : choisis « Supprimer quand même » pour les passer en « à compléter »."
        error.errorCode == "invalid" -> "Le boîtier refuse cette tâche : ${error.message}"
        else -> error.message ?: "Erreur ${error.code}."
    }
}

/** Libellé d'un échec éventuel. */
fun errorLabel(error: Throwable?): String = if (error == null) "Erreur inattendue." else creatorMessage(error)
