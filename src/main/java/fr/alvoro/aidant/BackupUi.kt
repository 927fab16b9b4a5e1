/*
 * Shows the box's backup state in two Compose screens: a banner on the home screen and the backup
 * section of the settings. Both read the state through `boxApi(context, session)`. The banner
 * polls in a loop for as long as the session may open the settings. The section reloads the status
 * and the destination list each time the `reload` counter changes, keeps the form fields in
 * remembered state and rebuilds a `BackupForm` on every recomposition to check it with `problem`.
 * Every action runs in a coroutine on the composition's scope, uses `busy` to disable the buttons,
 * then fetches the status again. A save that returns a transfer opens a dialog that can delete the
 * old copies.
 */
package fr.alvoro.aidant

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import fr.alvoro.core.BackupSecrets
import fr.alvoro.core.HaaSpacing
import fr.alvoro.creator.BackupDestination
import fr.alvoro.creator.BackupTransfer
import fr.alvoro.creator.BoxBackupStatus
import fr.alvoro.creator.HaaCard
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Une ligne discrète en haut de l'accueil quand la dernière sauvegarde va mal — rien quand
 * tout va bien. Un appui ouvre les réglages.
 */
@Composable
fun BackupBanner(session: AidantSession) {
    val context = LocalContext.current
    var status by remember { mutableStateOf<BoxBackupStatus?>(null) }
    // A null account makes `has` yield null, which `== true` turns into false, so access needs
    // both the "settings" right and no unavailable reason for the settings area.
    val allowed = session.account?.has("settings") == true &&
        session.unavailableReason(HomeArea.SETTINGS) == null

    // On ne demande l'état que si la session a accès aux réglages ; il est relu toutes les
    // cinq minutes, et un échec laisse simplement l'état précédent.
    LaunchedEffect(allowed) {
        // The effect is keyed on `allowed`, so a change in access cancels the running loop and
        // starts a new one; when access is gone the loop never starts.
        if (!allowed) return@LaunchedEffect
        while (isActive) {
            // `delay` runs after every attempt, whether it succeeded or not, so a failing box is
            // asked again only on the next cycle.
            runCatching { boxApi(context, session).backupStatus() }.onSuccess { status = it }
            delay(BACKUP_BANNER_REFRESH_MS)
        }
    }
    // Nothing is drawn until a first fetch has succeeded, because the `return` leaves the
    // composable early.
    val current = status ?: return
    // `allowed` is checked again because a status fetched while access was granted stays in memory
    // after access is withdrawn.
    if (!allowed || !current.showBanner()) return

    val color = MaterialTheme.colorScheme
    // The whole card is clickable and opens the settings, which is where the last line of text
    // sends the user.
    HaaCard(Modifier.fillMaxWidth(), onClick = session::openSettings) {
        Column(
            Modifier.padding(HaaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs),
        ) {
            // The severity threshold picks the title colour: for example, severity 3 or 4 gives
            // the error colour and severity 2 gives the normal one.
            Text(
                current.bannerTitle(),
                style = MaterialTheme.typography.titleMedium,
                color = if (current.severity >= 3) color.error else color.onSurface,
            )
            Text(current.message, style = MaterialTheme.typography.bodyMedium)
            Text(
                "Ouvre Réglages › Sauvegarde.",
                style = MaterialTheme.typography.bodySmall,
                color = color.onSurfaceVariant,
            )
        }
    }
}

/**
 * La section « Sauvegarde » des réglages : destination, horaire, mot de passe, export sur le
 * téléphone et rappels.
 */
@Composable
fun BackupSection(session: AidantSession, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val accountId = session.account?.id
    // The store is rebuilt only when the account id changes. It is null when the session does not
    // remember the password or has no account, and in that case the save step skips storing the
    // password and the page shows the "ne retient pas" text.
    val secrets = remember(accountId) {
        if (session.rememberBackupPassword && accountId != null) BackupSecrets(context, accountId) else null
    }

    // Null status means still loading or never loaded, which is the case where `Chargement…` is
    // shown.
    var status by remember { mutableStateOf<BoxBackupStatus?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var destinations by remember { mutableStateOf<List<BackupDestination>?>(null) }

    // Empty until the first load fills in a default, so a choice the user makes survives later
    // reloads.
    var destination by remember { mutableStateOf("") }
    // Placeholder values that a load overwrites whenever the box returns an existing setup.
    var schedule by remember { mutableStateOf(DEFAULT_BACKUP_SCHEDULE) }
    var time by remember { mutableStateOf(DEFAULT_BACKUP_TIME) }
    // Never prefilled from the box; an empty value keeps the password already set when the box
    // reports one.
    var password by remember { mutableStateOf("") }
    // Hides validation messages until the first press on "Sauvegarder".
    var showProblems by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Counter whose only job is to restart the loading effect: every `reload++` triggers a fresh
    // fetch.
    var reload by remember { mutableIntStateOf(0) }
    // La question posée après un basculement de destination qui a recopié des sauvegardes.
    var askDelete by remember { mutableStateOf<BackupTransfer?>(null) }

    // Both requests must succeed before any state is assigned, so a failure never leaves a new
    // status paired with an old destination list.
    LaunchedEffect(reload) {
        try {
            val api = boxApi(context, session)
            val loaded = api.backupStatus()
            val listed = api.backupDestinations()
            status = loaded
            destinations = listed
            error = null
            val seen = loaded.setup
            if (seen != null) {
                // Each reload copies the box's schedule and time over the fields, discarding
                // unsaved edits to those two fields.
                schedule = seen.schedule
                time = seen.time
            }
            // `orEmpty` leaves the field blank when `defaultDestination` returns null, so no radio
            // button is selected.
            if (destination.isBlank()) destination = defaultDestination(listed).orEmpty()
        } catch (e: Exception) {
            // On failure `status` keeps its previous value, so the page can show old data under
            // the error message.
            error = backupErrorText(e)
        }
    }

    // Rebuilt from the current fields on every recomposition, so the save button always sends what
    // is on screen.
    val form = BackupForm(
        destination = destination,
        schedule = schedule,
        time = time,
        password = password,
    )
    // A password is required only when the box does not report one yet; a null status also counts
    // as "not set".
    val problem = form.problem(passwordRequired = status?.passwordSet != true)

    // Copier la configuration vers un document choisi sur le téléphone.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // These assignments run only after a file has been picked, because a null uri (picking
        // cancelled) returns earlier.
        busy = true
        info = "Copie de la configuration en cours…"
        scope.launch {
            try {
                val api = boxApi(context, session)
                // `use` closes the stream after writing; a null stream from the content resolver
                // becomes an exception so the catch below reports it.
                context.contentResolver.openOutputStream(uri)?.use { api.exportBackup(it) }
                    ?: throw IllegalStateException("Impossible d'écrire à l'emplacement choisi.")
                info = "✓ Configuration copiée sur ce téléphone."
            } catch (e: Exception) {
                info = null
                error = backupErrorText(e)
            } finally { busy = false }
        }
    }

    SectionPage("💾 Sauvegarde", onBack) {
        Text(
            "Le boîtier copie ses tâches (chiffrées) et ses vidéos sur une clé ou un disque " +
                "USB branché dessus, ou sur ton cloud WebDAV. Si le boîtier tombe en panne, " +
                "c'est cette copie qui permet de tout retrouver sur un boîtier neuf.",
            style = MaterialTheme.typography.bodyMedium,
        )

        error?.let {
            Text("⚠ $it", color = MaterialTheme.colorScheme.error)
        }
        if (error != null) {
            // Retrying bumps `reload`, which reruns the loading effect.
            OutlinedButton(onClick = { reload++ }) { Text("Réessayer") }
        }
        val current = status
        if (current == null && error == null) Text("Chargement…")

        if (current != null) {
            HaaCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(HaaSpacing.md)) {
                    Text(current.bannerTitle(), style = MaterialTheme.typography.titleMedium)
                    Text(current.message, style = MaterialTheme.typography.bodyMedium)
                }
            }
            Text("Où sauvegarder", style = MaterialTheme.typography.titleSmall)
            val choices = destinations.orEmpty()
            // Only the exact role string "principal" allows formatting; every other role sees the
            // explanatory text instead.
            val principal = session.account?.role == "principal"
            for (choice in choices) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = destination == choice.id,
                        onClick = { destination = choice.id },
                        enabled = choice.available,
                    )
                    Column(Modifier.padding(start = HaaSpacing.xs)) {
                        Text(
                            choice.label,
                            color = if (choice.available)
                                MaterialTheme.colorScheme.onSurface
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            destinationCaption(choice),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        val format = choice.format
                        if (format != null) {
                            if (principal) {
                                // The callback reports success through `info` and clears the
                                // error, or reports failure through `error`; in both cases it
                                // reloads so the destination list shows the key's new state.
                                FormatUsbButton(session, format, !busy) { ok, text ->
                                    if (ok) { info = text; error = null } else error = text
                                    reload++
                                }
                            } else {
                                Text(
                                    "Seul l'aidant principal peut formater cette clé.",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
            unprotectedAdvice(choices)?.let {
                Text("💡 $it", style = MaterialTheme.typography.bodySmall)
            }

            // La destination cloud (WebDAV).
            WebDavPanel(session, onChanged = { reload++ })

            Text(
                "Les sauvegardes déjà faites sont recopiées sur la nouvelle destination " +
                    "quand tu la changes.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Text("Quand sauvegarder", style = MaterialTheme.typography.titleSmall)
            // Each entry gives a key that is stored in `schedule` and a label that is shown next
            // to it.
            for ((key, label) in BACKUP_SCHEDULES) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = schedule == key, onClick = { schedule = key })
                    Text(label)
                }
            }
            if (!current.configured) {
                Text(
                    "Conseil : garde « Tous les jours ». Une sauvegarde qu'on doit " +
                        "lancer à la main finit toujours par être oubliée.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // With "off" the time field is hidden, but `time` is still sent in the form.
            if (schedule != "off") {
                OutlinedTextField(
                    value = time,
                    onValueChange = { time = formatTimeInput(it) },
                    label = { Text("Heure") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }

            Text("Mot de passe de sauvegarde", style = MaterialTheme.typography.titleSmall)
            Text(
                if (current.passwordSet)
                    "Un mot de passe est déjà enregistré sur le boîtier. Laisse vide pour le " +
                        "garder, ou saisis-en un nouveau."
                else
                    "Il chiffre ta configuration. Note-le : sans lui, une sauvegarde ne peut " +
                        "pas être relue.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Mot de passe") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // Dit si ce téléphone retient le mot de passe pour une restauration.
            if (secrets != null) {
                Text(
                    "Ce téléphone le garde en mémoire (chiffré) pour la restauration sur un " +
                        "boîtier neuf.",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(
                    "Cette tablette ne retient pas le mot de passe : il te sera redemandé à la " +
                        "restauration.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // `problem` is computed on every recomposition but shown only after a save attempt.
            if (showProblems) problem?.let { Text("⚠ $it", color = MaterialTheme.colorScheme.error) }
            info?.let {
                Text(it, color = MaterialTheme.colorScheme.primary)
            }

            // `showProblems` is set before the check so that a blocked attempt shows its reason; a
            // blocked attempt never sets `busy`.
            Button(
                onClick = {
                    showProblems = true
                    if (problem != null) return@Button
                    busy = true
                    info = null
                    error = null
                    scope.launch {
                        try {
                            val api = boxApi(context, session)
                            // The password is stored on the phone only after the box has accepted
                            // the setup, so a failed save stores nothing; an empty password leaves
                            // the stored one unchanged.
                            val transfer = api.saveBackupSettings(
                                form.destination, form.schedule, form.time, form.password.ifEmpty { null },
                            ).transfer
                            if (form.password.isNotEmpty()) secrets?.password = form.password
                            // Cleared only on success; a failure keeps the typed password so the
                            // user can try again.
                            password = ""
                            showProblems = false
                            status = api.backupStatus()
                            destinations = api.backupDestinations()
                            info = "Réglages enregistrés."
                            // A null transfer means nothing was copied and no dialog opens; copies
                            // already removed from the source leave nothing to ask about.
                            askDelete = transfer?.takeIf { !it.removedFromSource }
                        } catch (e: Exception) {
                            error = backupErrorText(e)
                        } finally {
                            busy = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) { Text("Sauvegarder") }

            OutlinedButton(
                onClick = {
                    busy = true
                    info = "Sauvegarde en cours… (les vidéos peuvent prendre un moment)"
                    scope.launch {
                        try {
                            val api = boxApi(context, session)
                            // After the run call, the status is read again so the card shows the
                            // new state.
                            api.runBackup()
                            status = api.backupStatus()
                            info = "✓ Sauvegarde lancée."
                        } catch (e: Exception) {
                            info = null
                            error = backupErrorText(e)
                        } finally {
                            busy = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && current.configured,
            ) { Text("Sauvegarder maintenant") }
            if (!current.configured) {
                Text(
                    "Enregistre d'abord la destination et le mot de passe.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Text("Sur ton téléphone", style = MaterialTheme.typography.titleSmall)
            Text(
                "Enregistre une copie de ta configuration (sans les vidéos) sur ce " +
                    "téléphone, ou dans ton Drive : c'est elle qui te sauve si le boîtier " +
                    "ET la clé sont perdus, et qui permet de restaurer sur un boîtier neuf " +
                    "sans clé. Le mot de passe de sauvegarde doit déjà être enregistré.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedButton(
                onClick = { exportLauncher.launch(suggestedExportName(System.currentTimeMillis())) },
                modifier = Modifier.fillMaxWidth(),
                // L'export n'est possible qu'une fois le mot de passe enregistré.
                enabled = !busy && current.passwordSet,
            ) { Text("Exporter sur ce téléphone") }

            // Les rappels, affichés tant que la sauvegarde n'est pas réglée ou reste sur le
            // boîtier seul.
            if (!current.configured || current.unprotected) {
                Text("Rappels", style = MaterialTheme.typography.titleSmall)
                Text(
                    if (current.remindersOff)
                        "Tu as choisi de ne plus recevoir de notification de rappel. Le bandeau " +
                            "reste sur l'accueil."
                    else if (current.unprotected)
                        "Tant que la sauvegarde reste sur le boîtier seul, tu reçois un rappel " +
                            "par semaine."
                    else
                        "Tant qu'aucune sauvegarde n'est réglée, tu reçois un rappel par semaine.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // This button does not set `busy`, so other actions stay enabled while it runs.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            try {
                                val api = boxApi(context, session)
                                // Reminders are turned back on when they are off, and off otherwise,
                                // so the same button toggles them.
                                api.setBackupReminders(current.remindersOff)
                                status = api.backupStatus()
                            } catch (e: Exception) {
                                error = backupErrorText(e)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) {
                    Text(
                        if (current.remindersOff) "Réactiver les notifications de rappel"
                        else "Ne plus recevoir de notification de rappel",
                    )
                }
            }
        }
    }

    // The dialog stays up as long as `askDelete` holds a transfer; dismissing it or choosing
    // "Garder" clears it and deletes nothing.
    askDelete?.let { transfer ->
        AlertDialog(
            onDismissRequest = { askDelete = null },
            title = { Text("Supprimer les anciennes sauvegardes ?") },
            text = {
                Text(
                    "Elles ont été recopiées sur la nouvelle destination. Veux-tu les " +
                        "supprimer de « ${transfer.fromLabel} » ? Tu peux aussi les garder.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    askDelete = null
                    scope.launch {
                        try {
                            val api = boxApi(context, session)
                            // The copies left on the former destination are deleted there.
                            api.clearBackupCopies(transfer.from)
                            info = "✓ Supprimées de « ${transfer.fromLabel} »."
                            // Only the destination list is fetched again here; the status card
                            // keeps its previous value.
                            destinations = api.backupDestinations()
                        } catch (e: Exception) {
                            error = backupErrorText(e)
                        }
                    }
                }) { Text("Supprimer") }
            },
            dismissButton = {
                TextButton(onClick = { askDelete = null }) { Text("Garder") }
            },
        )
    }
}
