/*
 * Triggers an immediate backup, then reads the status back with a separate call instead of taking
 * it from the run result.
 */
package fr.alvoro.aidant

import android.content.Context

import androidx.compose.runtime.MutableState

import fr.alvoro.creator.BoxBackupStatus

/** Lance une sauvegarde tout de suite, rafraîchit l'état puis annonce le
 *  résultat dans « Infos ». Libère le chargement (`busy`) une fois fait. */
internal suspend fun runBackupNow(
    context: Context,
    session: AidantSession,
    status: MutableState<BoxBackupStatus?>,
    info: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val api = boxApi(context, session)
        val out = api.runBackup()
        status.value = api.backupStatus()
        error.value = null
        // Only the first reported problem is shown; an empty problem list leaves nothing after the
        // colon.
        info.value = if (out.ok) "Sauvegarde terminée ✅"
        else "La sauvegarde a échoué : ${out.problems.firstOrNull().orEmpty()}"
    } catch (e: Exception) {
        // Clearing info stops an older message from staying beside the error.
        info.value = null
        error.value = backupErrorText(e)
    }
    finally {
        busy.value = false
    }
}
