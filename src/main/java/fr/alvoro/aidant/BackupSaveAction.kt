/*
 * Runs the backup-settings save as one suspend step that writes every outcome into Compose state
 * holders owned by the caller, so the screen recomposes from them. Control goes from the settings
 * call to a fresh reload of destinations, then to local password storage and form reset; any
 * exception lands in error instead.
 */
package fr.alvoro.aidant

import android.content.Context

import androidx.compose.runtime.MutableState

import fr.alvoro.core.BackupSecrets
import fr.alvoro.creator.BackupDestination
import fr.alvoro.creator.BackupTransfer
import fr.alvoro.creator.BoxBackupStatus

/** Enregistre la destination, la fréquence et l'heure de la sauvegarde, puis
 *  recharge l'état et la liste des destinations. Le mot de passe saisi est
 *  envoyé au Box et mémorisé dans `secrets`. Si un transfert a eu lieu sans
 *  que l'original soit supprimé, propose sa suppression. Libère le
 *  chargement (`busy`) une fois fait. */
internal suspend fun runBackupSave(
    context: Context,
    session: AidantSession,
    form: BackupForm,
    secrets: BackupSecrets?,
    info: MutableState<String?>,
    status: MutableState<BoxBackupStatus?>,
    destinations: MutableState<List<BackupDestination>>,
    password: MutableState<String>,
    showProblems: MutableState<Boolean>,
    error: MutableState<String?>,
    askDelete: MutableState<BackupTransfer?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The progress text is set before the network call so it shows while the suspend call
        // runs; it is replaced on success and cleared when an exception is caught.
        info.value = "Enregistrement… (si la destination change, les sauvegardes sont " +
            "recopiées : cela peut prendre un moment)"
        val api = boxApi(context, session)
        // An empty password is sent as null, so "" becomes null while "abc" is sent as is.
        val out = api.saveBackupSettings(
            form.destination,
            form.schedule,
            form.time,
            form.password.ifEmpty { null },
        )
        status.value = out.status
        destinations.value = boxApi(context, session).backupDestinations()
        // Un mot de passe vide laisse celui déjà mémorisé en place.
        if (form.password.isNotEmpty()) secrets?.password = form.password
        // The field and the problem flags are only cleared after both calls succeeded, so a
        // failure keeps the typed password for another try.
        password.value = ""
        showProblems.value = false
        error.value = null
        info.value = buildString {
            append("Réglage enregistré.")
            out.transfer?.let { append(" ").append(transferText(it)) }
        }
        // L'original n'est proposé à la suppression que s'il est encore à la source.
        askDelete.value = out.transfer?.takeIf { !it.removedFromSource }
    } catch (e: Exception) {
        info.value = null
        error.value = backupErrorText(e)
    } finally {
        busy.value = false
    }
}
