/*
 * Turns the inputs and failures of the box-replacement wizard into values and French sentences for
 * the helper screen. It covers the label read from a scan or from manual entry, the reason a label
 * is rejected, readable texts for replace and restore errors, and the cutoff for waiting on the
 * restored box. labelInputProblem calls labelFromInput first, so both functions always agree on
 * which input wins. Of the timing constants, restoreWaitExpired reads only RESTORE_WAIT_LIMIT_MS.
 */
package fr.alvoro.aidant

import fr.alvoro.core.ApiException
import fr.alvoro.core.BoxLabel

/** Intervalle entre deux interrogations de disponibilité du boîtier pendant la restauration. */
const val RESTORE_CHECK_INTERVAL_MS = 3_000L

/** Pause avant la PREMIÈRE interrogation. */
const val RESTORE_FIRST_CHECK_MS = 5_000L

/** Au-delà de cette durée, on cesse d'attendre devant l'écran de l'aidant. */
const val RESTORE_WAIT_LIMIT_MS = 120_000L

/**
 * Le label scanné ou saisi à la main. Le scan passe en premier ; la saisie manuelle sert sinon,
 * et null quand rien n'est rempli.
 */
fun labelFromInput(scanned: String?, manualId: String, manualSecret: String): BoxLabel? {
    // If fromPayload rejects the scan, the function does not stop here: the manual fields are
    // still tried.
    if (!scanned.isNullOrBlank()) BoxLabel.fromPayload(scanned)?.let { return it }
    // When both manual fields are blank, nothing was entered, so the result is null rather than a
    // failed parse.
    if (manualId.isBlank() && manualSecret.isBlank()) return null
    return BoxLabel.fromManual(manualId, manualSecret)
}

/**
 * Pourquoi ce label ne passe pas, dit à l'AIDANT. Null si le label est bon ou si rien n'est
 * encore saisi.
 */
fun labelInputProblem(scanned: String?, manualId: String, manualSecret: String): String? {
    // Any input that labelFromInput accepts has no problem, so the cases below only ever see
    // rejected input.
    if (labelFromInput(scanned, manualId, manualSecret) != null) return null
    val scannedFilled = !scanned.isNullOrBlank()
    // Fully empty input gives null, so no error shows before the helper types or scans anything.
    if (!scannedFilled && manualId.isBlank() && manualSecret.isBlank()) return null
    return when {
        // The QR message applies only when the scan failed and both manual fields are empty. A bad
        // scan with filled fields is judged on those fields instead.
        !scanned.isNullOrBlank() && BoxLabel.fromPayload(scanned) == null && manualId.isBlank()
            && manualSecret.isBlank() -> "Ce QR code n'est pas une étiquette de boîtier HAA."
        // The typo message needs a non-blank identifier and a secret that hasTypo flags. Every
        // other rejection gets the generic length hint.
        manualId.isNotBlank() && BoxLabel.hasTypo(manualSecret) ->
            "Faute de frappe dans le code de secours : relis-le sur l'étiquette (le dernier caractère sert de contrôle)."
        else ->
            "Étiquette illisible : vérifie l'identifiant (8 caractères) et le code de secours (20 ou 21 caractères) imprimés sur l'étiquette."
    }
}

/** Phrase lisible pour une demande de remplacement refusée. */
fun replaceErrorText(error: Throwable): String = when (error) {
    is ApiException ->
        if (error.unreachable) "Le serveur est injoignable pour le moment. Réessaie dans un instant."
        else error.message.orEmpty().ifEmpty { "Erreur ${error.code}" }
    else -> error.message ?: "Erreur inattendue."
}

/**
 * Phrase lisible pour la restauration. Les cas utiles à l'aidant sont formulés pour qu'il sache
 * quoi faire.
 */
fun restoreErrorText(error: Throwable): String = when {
    // Case order matters: an unreachable ApiException reads as the new box being offline before
    // any error code is checked.
    error is ApiException && error.unreachable ->
        "Le nouveau boîtier n'est pas encore joignable. Vérifie qu'il est branché et connecté à internet, attends une minute, puis réessaie."
    error is ApiException && error.errorCode == "not_empty" ->
        "Ce boîtier contient déjà des tâches : la restauration les écraserait."
    // A 422 keeps the server's message when there is one, and falls back to the password-or-backup
    // sentence otherwise.
    error is ApiException && error.code == 422 ->
        error.message.orEmpty().ifEmpty { "Mot de passe de sauvegarde incorrect, ou sauvegarde illisible." }
    // Any other ApiException shows its message, or "Erreur" followed by the code when the message
    // is null or empty.
    error is ApiException -> error.message.orEmpty().ifEmpty { "Erreur ${error.code}" }
    else -> error.message ?: "Erreur inattendue."
}

/** Vrai quand l'attente devient trop longue pour être montrée à l'aidant. */
fun restoreWaitExpired(elapsedMs: Long): Boolean = elapsedMs >= RESTORE_WAIT_LIMIT_MS
