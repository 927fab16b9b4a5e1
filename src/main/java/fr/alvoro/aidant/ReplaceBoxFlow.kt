/*
 * Runs a step-by-step Compose screen that attaches a new box to the household in place of the old
 * one and then optionally restores a backup onto it. One saved `stepState` value chooses which
 * branch is drawn. The other screen state lives in `remember`/`rememberSaveable` holders that are
 * passed, as `MutableState` objects, to coroutine helpers such as `selectSource`,
 * `replaceBoxWithPassword`, `restoreBackup` and `uploadBackupFile`, which write their results back
 * into them. The normal path is INTRO → LABEL → PASSWORD → confirmation dialog, and later REPLACED
 * → RESTORE or NO_BACKUP. Entering RESTORE lists the box's sources, choosing a source lists its
 * copies, and a restore needs a chosen copy plus a password. `busyState` is the shared flag that
 * disables most actions while a request runs.
 */
package fr.alvoro.aidant

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import fr.alvoro.core.BackupSecrets
import fr.alvoro.core.BoxLabel
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.LabelScanner
import fr.alvoro.creator.BackupCopy
import fr.alvoro.creator.BackupDestination
import fr.alvoro.creator.HaaCard
import fr.alvoro.creator.RestoreProgress
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Caps the scanner failure reason shown in the note. For example, a 300-character reason is cut to
 * its first 120 characters inside the parentheses.
 */
private const val MAX_REASON_LENGTH = 120
/**
 * Compared with `BackupDestination.kind` to decide whether an available cloud source already
 * exists and the cloud credentials form can stay hidden.
 */
private const val WEBDAV_SOURCE = "webdav"

/**
 * Remplacement de boîtier en libre-service + restauration d'une sauvegarde.
 *
 * `startAt = INTRO` parcourt tout le flux ; `startAt = RESTORE` n'affiche que
 * l'écran de restauration, pour reprendre plus tard depuis les Réglages.
 */
@Composable
fun ReplaceBoxFlow(session: AidantSession, startAt: ReplaceStep, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // With no account, `accountId` is null and `secrets` stays null, so the backup password field
    // starts empty.
    val accountId = session.account?.id
    // Keyed on `accountId`, so switching account builds a new `BackupSecrets`. It is null whenever
    // the session does not remember the backup password.
    val secrets = remember(accountId) {
        if (session.rememberBackupPassword && accountId != null) {
            BackupSecrets(context, accountId)
        } else {
            null
        }
    }
    // The step and the three label inputs use `rememberSaveable`, so they survive activity
    // recreation. The login password, dialog, busy and error values below use plain `remember` and
    // start over after recreation.
    val stepState = rememberSaveable { mutableStateOf(startAt) }
    val scannedState = rememberSaveable { mutableStateOf("") }
    val labelIdState = rememberSaveable { mutableStateOf("") }
    val secretState = rememberSaveable { mutableStateOf("") }
    val scanNoteState = remember { mutableStateOf<String?>(null) }
    val passwordState = remember { mutableStateOf("") }
    val confirmState = remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }

    // Récupération des sauvegardes.
    val destinationsState = remember { mutableStateOf<List<BackupDestination>?>(null) }
    // Besides a destination id, this can hold the string "upload", which marks a file sent from
    // the phone. The auto-selection in the effect below leaves that choice alone.
    val selectedIdState = rememberSaveable { mutableStateOf<String?>(null) }
    // Null means the copies are not loaded yet or are being reloaded. An empty list means the
    // source has none. The copy picker and restore controls appear only for a non-empty list.
    val copiesState = remember { mutableStateOf<List<BackupCopy>?>(null) }
    val selectedCopyState = rememberSaveable { mutableStateOf<String?>(null) }
    // Prefilled once from `secrets` at first composition. `remember` has no key here, so a later
    // change of `secrets` does not refill the field.
    val backupPasswordState = remember { mutableStateOf(secrets?.password ?: "") }
    // Passed to `restoreBackup`. While it is true, the restore button stays disabled and, once no
    // progress is reported, the restart notice is shown.
    val restartPendingState = remember { mutableStateOf(false) }
    // A non-null value shows a progress line and hides the restart notice.
    val downloadProgressState = remember { mutableStateOf<RestoreProgress?>(null) }
    val showCloudFormState = remember { mutableStateOf(false) }
    // À incrémenter pour relancer la détection des sources du côté boîtier.
    val destinationsReloadState = remember { mutableIntStateOf(0) }

    // `OpenDocument` returns null when the picker is cancelled, and then nothing changes. `busy`
    // is set before the coroutine starts, so buttons disable at once rather than after the first
    // suspension.
    val uploadLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        busyState.value = true
        errorState.value = null
        scope.launch {
            uploadBackupFile(
                context, uri, session, selectedIdState, copiesState,
                selectedCopyState, errorState, busyState,
            )
        }
    }

    // Rebuilt on every recomposition from the scanned payload and the two typed codes. Null means
    // they do not form a label yet, which disables Continue and Replace and makes the dialog's
    // confirm button do nothing.
    val label: BoxLabel? = labelFromInput(
        scannedState.value, labelIdState.value, secretState.value,
    )

    // ── À l'entrée de l'écran RESTORE : lister les sources du boîtier ────
    LaunchedEffect(stepState.value, destinationsReloadState.intValue) {
        // The effect restarts whenever the step changes or the reload counter is bumped, either by
        // the rescan button or by the `WebDavPanel` callback. On any step other than RESTORE it
        // returns at once and fetches nothing.
        if (stepState.value != ReplaceStep.RESTORE) return@LaunchedEffect
        try {
            val api = boxApi(context, session)
            // If this call throws, the catch below shows a message and `destinationsState` keeps
            // whatever list it held before.
            val destinations = api.backupDestinations()
            destinationsState.value = destinations
            // A successful listing clears any earlier error, including one left by a previous
            // source or upload.
            errorState.value = null
            // Sélection par défaut : première source non vide (l'utilisateur
            // garde la main sur le choix via les boutons radio).
            if (selectedIdState.value != "upload") {
                // When no source is both available and non-empty, the current selection and copy
                // list are left as they are.
                destinations.firstOrNull { it.available && it.copies > 0 }?.let {
                    selectSource(scope, selectedIdState, copiesState, selectedCopyState,
                        busyState, errorState, context, session, it.id)
                }
            }
        } catch (e: CancellationException) {
            // Leaving the step cancels the listing: that is no failure to show.
            throw e
        } catch (e: Exception) {
            errorState.value = restoreErrorText(e)
        }
    }

    // Retour système : recule d'une étape, ou ferme le flux depuis une étape terminale.
    BackHandler {
        // Back never leaves the screen without passing through this `when`. Terminal steps close
        // the flow, and REPLACED has no earlier step to return to. From RESTORE, back returns to
        // REPLACED only when the flow began at INTRO.
        when (stepState.value) {
            ReplaceStep.INTRO, ReplaceStep.REPLACED,
            ReplaceStep.RESTORED, ReplaceStep.NO_BACKUP -> onClose()
            ReplaceStep.LABEL -> stepState.value = ReplaceStep.INTRO
            ReplaceStep.PASSWORD -> stepState.value = ReplaceStep.LABEL
            ReplaceStep.RESTORE -> {
                if (startAt == ReplaceStep.RESTORE) {
                    onClose()
                } else {
                    stepState.value = ReplaceStep.REPLACED
                }
            }
        }
    }

    // Chooses the page title: steps before the replacement show "Remplacer le boîtier", and later
    // steps show "Nouveau boîtier".
    val remplacementPhase = when (stepState.value) {
        ReplaceStep.INTRO, ReplaceStep.LABEL, ReplaceStep.PASSWORD -> true
        else -> false
    }
    SectionPage(if (remplacementPhase) "📦 Remplacer le boîtier" else "📦 Nouveau boîtier", onClose) {
        // A single error line is shared by every step. Several coroutines write it, so the latest
        // failure or clear wins.
        errorState.value?.let {
            Text("⚠ $it", color = MaterialTheme.colorScheme.error)
        }
        when (stepState.value) {
            ReplaceStep.INTRO -> {
                Text(
                    "Ton boîtier est en panne ? Tu peux le remplacer par un boîtier " +
                        "neuf, rattaché à la même maison.",
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    "• La maison, les comptes des aidants et les tablettes sont conservés " +
                        ": les tablettes se reconnectent toutes seules.\n" +
                        "• L'ancien boîtier est mis hors service : il sera refusé tant " +
                        "qu'il n'est pas effacé puis libéré.\n" +
                        "• Tu retrouveras tes tâches et tes vidéos grâce à ta sauvegarde " +
                        "(étape suivante). Sans sauvegarde, tu pourras tout recréer.\n" +
                        "• Il te faut le nouveau boîtier sous la main : son étiquette " +
                        "(QR code) et ton mot de passe.",
                )
                // The only way forward from INTRO. "Pas maintenant" closes without touching
                // anything.
                Button(
                    onClick = { stepState.value = ReplaceStep.LABEL },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("J'ai mon nouveau boîtier →") }
                OutlinedButton(
                    onClick = onClose,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Pas maintenant") }
            }
            ReplaceStep.LABEL -> {
                Text("1. Étiquette du nouveau boîtier", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Scanne le QR code collé sur le boîtier neuf, ou saisis le code " +
                        "de secours imprimé juste dessous.",
                )
                // Le lecteur de QR peut devoir être téléchargé : chaque issue du scan
                // laisse une note visible.
                Button(
                    onClick = {
                        errorState.value = null
                        LabelScanner.scan(
                            context,
                            onScanned = { raw ->
                                scannedState.value = raw
                                scanNoteState.value =
                                    if (BoxLabel.fromPayload(raw) != null) "Étiquette lue ✅" else null
                            },
                            onDownloading = {
                                scanNoteState.value = "Téléchargement du lecteur de QR par " +
                                    "Google Play Services… le scan démarre ensuite."
                            },
                            onFailed = { reason ->
                                val detail =
                                    if (reason.isNullOrBlank()) "" else " (${reason.take(MAX_REASON_LENGTH)})"
                                scanNoteState.value =
                                    "Scanner indisponible$detail : saisis le code de secours " +
                                        "imprimé sous l'étiquette."
                            },
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Scanner le QR code") }
                // The note reports how the scan ended. It confirms only when
                // `BoxLabel.fromPayload` accepts the raw text; an unreadable scan clears the note,
                // but the raw text still stays in `scannedState` for the label checks. It can also
                // show the module download notice or the unavailable message.
                scanNoteState.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                Text("Ou saisis le code de secours :", style = MaterialTheme.typography.bodyMedium)
                // Both code fields store their text in upper case as it is typed, so "ab12" is
                // kept as "AB12". Both values are saveable, like the scanned payload.
                OutlinedTextField(
                    value = labelIdState.value,
                    onValueChange = { labelIdState.value = it.uppercase() },
                    label = { Text("Identifiant du boîtier") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = secretState.value,
                    onValueChange = { secretState.value = it.uppercase() },
                    label = { Text("Code d'appairage") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Reads the same three inputs as `labelFromInput` and shows its message only when
                // it returns one.
                labelInputProblem(scannedState.value, labelIdState.value, secretState.value)?.let {
                    Text("⚠ $it", color = MaterialTheme.colorScheme.error)
                }
                label?.let { Text("Boîtier : ${it.labelIdDisplay}", style = MaterialTheme.typography.titleSmall) }
                // Continue stays disabled until a label can be built, so the PASSWORD step always
                // starts with a non-null label unless the inputs change afterwards.
                Button(
                    onClick = { stepState.value = ReplaceStep.PASSWORD },
                    enabled = label != null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Continuer →") }
            }
            ReplaceStep.PASSWORD -> {
                Text("2. Ton mot de passe", style = MaterialTheme.typography.titleMedium)
                Text("Remplacer le boîtier demande de ressaisir le mot de passe de l'aidant principal.")
                label?.let { Text("Nouveau boîtier : ${it.labelIdDisplay}", style = MaterialTheme.typography.titleSmall) }
                // This password is not saveable and is read only when the confirm button in the
                // dialog is pressed.
                OutlinedTextField(
                    value = passwordState.value,
                    onValueChange = { passwordState.value = it },
                    label = { Text("Mot de passe") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // This button only opens the confirmation dialog; the replacement request starts
                // from the dialog. It is disabled while busy, without a label, or with an empty
                // password.
                Button(
                    onClick = { confirmState.value = true },
                    enabled = !busyState.value && label != null && passwordState.value.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Remplacer le boîtier") }
            }
            ReplaceStep.REPLACED -> {
                Text("✅ Le nouveau boîtier est rattaché à ta maison.", style = MaterialTheme.typography.titleMedium)
                Text("L'ancien boîtier est hors service. Les tablettes vont se reconnecter au nouveau toutes seules.")
                Text("Veux-tu y remettre tes tâches et tes vidéos depuis une sauvegarde ?", style = MaterialTheme.typography.bodyLarge)
                Text(
                    "Le nouveau boîtier doit être branché et connecté à internet. Si ce " +
                        "n'est pas encore le cas, tu pourras reprendre plus tard depuis " +
                        "Réglages › Mon boîtier.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Moving to RESTORE makes the `LaunchedEffect` above list the box's backup
                // sources.
                Button(
                    onClick = { stepState.value = ReplaceStep.RESTORE },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Restaurer ma sauvegarde") }
                OutlinedButton(
                    onClick = { stepState.value = ReplaceStep.NO_BACKUP },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Pas de sauvegarde") }
                OutlinedButton(
                    onClick = onClose,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Terminer") }
            }
            ReplaceStep.RESTORE -> {
                Text("Restaurer une sauvegarde", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Branche la clé ou le disque de sauvegarde sur le nouveau boîtier " +
                        ": il apparaît ci-dessous. Ta sauvegarde est sur un cloud ? " +
                        "Ressaisis ses identifiants plus bas. Sans clé ni cloud, " +
                        "choisis le fichier enregistré sur ton téléphone.",
                )
                // Only available destinations get a radio button. Radios are disabled while busy,
                // so a new source cannot be chosen while one listing is still loading.
                destinationsState.value?.filter { it.available }?.forEach { destination ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = selectedIdState.value == destination.id,
                            onClick = {
                                selectSource(scope, selectedIdState, copiesState, selectedCopyState,
                                    busyState, errorState, context, session, destination.id)
                            },
                            enabled = !busyState.value,
                        )
                        Column(Modifier.padding(start = HaaSpacing.xs)) {
                            Text(destination.label)
                            Text(
                                restoreSourceCaption(destination),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                // Sources connues mais aucune clé protégée branchée : le signaler.
                if (destinationsState.value?.none { it.available && it.protected } == true) {
                    // The `== true` comparison hides this hint while `destinationsState` is still
                    // null. For example, a list holding only an available cloud source with
                    // `protected` false shows it.
                    Text(
                        "💡 Aucune clé USB détectée sur le nouveau boîtier.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Shown only when the selection holds the "upload" marker instead of a box source
                // id.
                if (selectedIdState.value == "upload") {
                    Text("Fichier du téléphone prêt ✅", style = MaterialTheme.typography.bodySmall)
                }
                OutlinedButton(
                    onClick = { uploadLauncher.launch(arrayOf("*/*")) },
                    enabled = !busyState.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Envoyer un fichier depuis le téléphone") }
                // Pas de dossier cloud disponible sur le boîtier : proposer d'en
                // ressaisir les identifiants.
                if (destinationsState.value?.any { it.kind == WEBDAV_SOURCE && it.available } != true) {
                    // Shown when no available source has kind `WEBDAV_SOURCE`. The `!= true`
                    // comparison also shows it while the list is null, before the first listing or
                    // after a failed one.
                    OutlinedButton(
                        onClick = { showCloudFormState.value = !showCloudFormState.value },
                        enabled = !busyState.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            if (showCloudFormState.value) "Masquer le dossier cloud"
                            else "Restaurer depuis un dossier cloud (Dropbox…)",
                        )
                    }
                }
                if (showCloudFormState.value) {
                    // Bumping the counter from the callback makes the effect list the sources
                    // again after the panel reports back.
                    WebDavPanel(session, { destinationsReloadState.intValue++ }, false)
                }
                // Incrementing the counter restarts the `LaunchedEffect`, which lists the sources
                // again and may reselect the first non-empty one.
                OutlinedButton(
                    onClick = { destinationsReloadState.intValue++ },
                    enabled = !busyState.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Rechercher les sources de sauvegarde") }
                // A null or empty copy list hides the whole block, including the password field
                // and the restore button.
                copiesState.value?.takeIf { it.isNotEmpty() }?.let { copies ->
                    Text("Choisis la sauvegarde :", style = MaterialTheme.typography.titleSmall)
                    copies.forEach { copy ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Choosing a copy only stores its name. Unlike the source radios,
                            // these are not disabled while busy.
                            RadioButton(
                                selected = selectedCopyState.value == copy.name,
                                onClick = { selectedCopyState.value = copy.name },
                            )
                            // The current time is read again at each recomposition and passed
                            // along with the copy's `createdAt`.
                            Text(backupDateText(copy.createdAt, System.currentTimeMillis()))
                        }
                    }
                    // The condition checks the field's current text, not whether it came from
                    // `secrets`.
                    if (session.rememberBackupPassword && backupPasswordState.value.isNotEmpty()) {
                        Text(
                            "Le mot de passe de sauvegarde mémorisé sur ce téléphone est prérempli.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    OutlinedTextField(
                        value = backupPasswordState.value,
                        onValueChange = { backupPasswordState.value = it },
                        label = { Text("Mot de passe de la sauvegarde") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    downloadProgressState.value?.let {
                        Text(restoreProgressText(it), style = MaterialTheme.typography.bodyMedium)
                    }
                    // Appears after a restore sets the restart flag and once no download progress
                    // remains to show.
                    if (restartPendingState.value && downloadProgressState.value == null) {
                        Text(
                            "⏳ Le boîtier redémarre avec ta sauvegarde… (jusqu'à deux minutes)",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Sends the current source id, which may be "upload", together with the chosen
                    // copy name, the typed password and the possibly null `secrets`. `busy` is set
                    // before launching so the button disables immediately.
                    Button(
                        onClick = {
                            busyState.value = true
                            errorState.value = null
                            scope.launch {
                                restoreBackup(
                                    context, session, selectedIdState.value, selectedCopyState.value,
                                    backupPasswordState.value,
                                    secrets, stepState, errorState, busyState,
                                    downloadProgressState, restartPendingState,
                                )
                            }
                        },
                        enabled = !busyState.value && !restartPendingState.value
                            && selectedCopyState.value != null
                            && backupPasswordState.value.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Restaurer cette sauvegarde") }
                }
                // Always enabled, even while busy, so the user can leave the restore screen
                // without waiting.
                OutlinedButton(
                    onClick = { stepState.value = ReplaceStep.NO_BACKUP },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Pas de sauvegarde") }
            }
            // No handler in this composable assigns RESTORED; a function given `stepState`, such
            // as `restoreBackup`, changes the step.
            ReplaceStep.RESTORED -> {
                Text("✅ Sauvegarde restaurée", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Tes tâches et tes vidéos sont revenues sur le nouveau boîtier. " +
                        "Les tablettes se resynchronisent seules.",
                )
                Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Terminer") }
            }
            ReplaceStep.NO_BACKUP -> {
                Text("Pas de sauvegarde ? Ce n'est pas perdu.", style = MaterialTheme.typography.titleMedium)
                HaaCard(modifier = Modifier.fillMaxWidth()) {
                    Text("• Tes tâches sont dans tes routines : tu pourras les recréer.")
                    Text("• Tes vidéos pourront être filmées à nouveau depuis chaque tâche.")
                }
                Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Compris") }
            }
        }
    }

    // Closing the dialog first means a tap on confirm cannot start the request twice. If `label`
    // is null at that moment, the dialog simply closes. The password is read at click time.
    if (confirmState.value) {
        AlertDialog(
            onDismissRequest = { confirmState.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmState.value = false
                    val target = label ?: return@TextButton
                    busyState.value = true
                    errorState.value = null
                    scope.launch {
                        replaceBoxWithPassword(
                            session, target, passwordState.value,
                            stepState, errorState, busyState,
                        )
                    }
                }) { Text("Remplacer le boîtier") }
            },
            dismissButton = {
                TextButton(onClick = { confirmState.value = false }) { Text("Annuler") }
            },
            title = { Text("Es-tu sûr ?") },
            text = {
                Text(
                    "L'ancien boîtier sera mis hors service " +
                        "(et les tâches planifiées seront annulées).",
                )
            },
        )
    }
}

/** Ligne descriptive d'une source dans la liste de l'écran Restaurer. */
private fun restoreSourceCaption(destination: BackupDestination): String {
    // For example, 3 copies gives "3 sauvegarde(s)", and 0 or any negative count gives "Aucune
    // sauvegarde".
    val n = destination.copies
    return if (n > 0) "$n sauvegarde(s)" else "Aucune sauvegarde"
}

/**
 * Switches the restore screen to another source, then fetches that source's copies in the given
 * scope. The reset happens before the coroutine starts, so the next frame already hides the old
 * copies and disables the source radios. The coroutine runs in the screen's composition scope, so
 * leaving the screen cancels the fetch.
 */
private fun selectSource(
    scope: CoroutineScope,
    selectedId: MutableState<String?>,
    copies: MutableState<List<BackupCopy>?>,
    selectedCopy: MutableState<String?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    session: AidantSession,
    id: String,
) {
    selectedId.value = id
    // Setting the list to null hides the copy picker until the new list arrives.
    copies.value = null
    // Clearing the copy keeps Restore disabled, so a copy name from the previous source is never
    // sent with the new source id.
    selectedCopy.value = null
    busy.value = true
    error.value = null
    scope.launch {
        try {
            val list = boxApi(context, session).listBackups(id)
            copies.value = list
            // The first listed copy is preselected. For example, a list of copies named "a" and
            // "b" selects "a", and an empty list leaves the value null.
            selectedCopy.value = list.firstOrNull()?.name
            if (list.isEmpty()) {
                // An empty list is shown as an error, and with no selected copy the restore
                // controls stay hidden.
                error.value = "Aucune sauvegarde à cet endroit."
            }
        } catch (e: Exception) {
            error.value = restoreErrorText(e)
        } finally {
            // Runs after both success and failure, so the radios and buttons become usable again
            // even when the listing throws.
            busy.value = false
        }
    }
}

/**
 * Asks the server to attach the box of [label] in place of the current one, with the principal's
 * password. The former box's address no longer leads anywhere, so it is forgotten and the next
 * link looks for the new box.
 */
private suspend fun replaceBoxWithPassword(
    session: AidantSession,
    label: BoxLabel,
    password: String,
    step: MutableState<ReplaceStep>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        session.serverApi().replaceBox(label, password)
        session.boxUrl = ""
        session.refreshBox()
        step.value = ReplaceStep.REPLACED
    } catch (e: Exception) {
        error.value = replaceErrorText(e)
    } finally {
        busy.value = false
    }
}

/**
 * Sends a backup file chosen on the phone to the new box, which keeps it as the "upload" source;
 * the file then stands as the only copy to restore, already chosen.
 */
private suspend fun uploadBackupFile(
    context: Context,
    uri: Uri,
    session: AidantSession,
    selectedId: MutableState<String?>,
    copies: MutableState<List<BackupCopy>?>,
    selectedCopy: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val resolver = context.contentResolver
        // The document's own size is sent as the length; unknown (-1) sends the file in chunks.
        val length = resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        val copy = boxApi(context, session).stageBackup(length) {
            resolver.openInputStream(uri) ?: throw IllegalStateException("Impossible de lire ce fichier.")
        }
        selectedId.value = "upload"
        copies.value = listOf(copy)
        selectedCopy.value = copy.name
    } catch (e: Exception) {
        error.value = restoreErrorText(e)
    } finally {
        busy.value = false
    }
}

/**
 * Restores the chosen copy of [source] with the backup [password], which this phone then keeps
 * when it remembers one. The box may download videos and restart: its progress is read after
 * RESTORE_FIRST_CHECK_MS, then every RESTORE_CHECK_INTERVAL_MS (an unreachable box counts as
 * restarting), until it is done, failed, or the wait has lasted too long to keep showing.
 */
private suspend fun restoreBackup(
    context: Context,
    session: AidantSession,
    source: String?,
    copyName: String?,
    password: String,
    secrets: BackupSecrets?,
    step: MutableState<ReplaceStep>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    progress: MutableState<RestoreProgress?>,
    restartPending: MutableState<Boolean>,
) {
    try {
        val destination = source ?: return
        val api = boxApi(context, session)
        api.restoreBackup(destination, password, copyName)
        secrets?.password = password
        restartPending.value = true
        val started = System.currentTimeMillis()
        delay(RESTORE_FIRST_CHECK_MS)
        while (true) {
            val now = runCatching { api.restoreProgress() }.getOrNull()
            when (now?.state) {
                "done" -> {
                    step.value = ReplaceStep.RESTORED
                    return
                }
                "failed", "error" -> {
                    error.value = now.message.ifEmpty { "La restauration a échoué." }
                    return
                }
            }
            progress.value = now?.takeIf { it.state == "downloading" }
            if (restoreWaitExpired(System.currentTimeMillis() - started)) {
                error.value = "Le boîtier n'a pas fini de redémarrer. Reviens dans Réglages › Mon " +
                    "boîtier dans quelques minutes pour vérifier."
                return
            }
            delay(RESTORE_CHECK_INTERVAL_MS)
        }
    } catch (e: Exception) {
        error.value = restoreErrorText(e)
    } finally {
        progress.value = null
        restartPending.value = false
        busy.value = false
    }
}
