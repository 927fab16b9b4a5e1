/*
 * Sends the reminder flag and replaces the shared status with the Box's reply.
 */
package fr.alvoro.aidant

import android.content.Context

import androidx.compose.runtime.MutableState

import fr.alvoro.creator.BoxBackupStatus

/** Envoie au Box le réglage des rappels de sauvegarde de [current] et
 *  met à jour l'état avec la réponse. */
internal suspend fun setBackupRemindersFor(
    context: Context,
    session: AidantSession,
    current: BoxBackupStatus,
    status: MutableState<BoxBackupStatus?>,
    error: MutableState<String?>,
) {
    try {
        val api = boxApi(context, session)
        // current.remindersOff is passed unchanged, so current must already hold the wanted value.
        status.value = api.setBackupReminders(current.remindersOff)
        error.value = null
    } catch (e: Exception) {
        error.value = backupErrorText(e)
    }
}
