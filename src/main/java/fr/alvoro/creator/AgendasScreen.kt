/*
 * Lists the external iCal calendars fetched through CreatorApi and lets the user refresh, show or
 * hide, re-read, delete, set the reminder of each, or add a new one from an address or a local
 * .ics file. AgendasScreen holds all list state in remembered MutableState values and passes them
 * to reload and agendasScreenAct, which every action goes through: it marks one calendar busy,
 * runs the API call, then reloads the whole list. Edits never patch the list locally, so the
 * server's answer to calendars() is always what is shown. CalendarCard, ReminderDialog and
 * AddCalendarDialog only raise callbacks or suspend lambdas back to this screen.
 */
package fr.alvoro.creator

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import fr.alvoro.core.HaaAlertDialog
import fr.alvoro.core.HaaSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.text.DateFormat
import java.util.Date

/** Taille maximale d'un fichier .ics lu à l'import. */
private const val MAX_ICS_BYTES = 5 * 1024 * 1024

/**
 * Réglage « Agendas » : agendas externes (iCal) affichés en lecture seule au
 * planning, depuis une adresse iCal ou un fichier .ics.
 */
@Composable
fun AgendasScreen(api: CreatorApi, onClose: () -> Unit, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // Only ever replaced wholesale by reload, never edited in place after an action.
    val calendars = remember { mutableStateOf<List<BoxCalendar>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val adding = remember { mutableStateOf(false) }
    // Non-null while the delete confirmation is open; holds the calendar to delete so the dialog
    // can show its name.
    val deleting = remember { mutableStateOf<BoxCalendar?>(null) }
    /** Id de l'agenda en cours d'action (désactive ses boutons). */
    val busyId = remember { mutableStateOf<String?>(null) }

    BackHandler(onBack = onClose)
    // Keyed on api, so the first load runs once on entry and again only if a different CreatorApi
    // instance is passed.
    LaunchedEffect(api) { reload(api, loading, calendars, error) }

    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize()) {
            CreatorBar(
                title = "Agendas",
                onClose = onClose,
                actions = {
                    TextButton(onClick = { scope.launch { reload(api, loading, calendars, error) } }) {
                        Text("Actualiser")
                    }
                },
            )

            Text(
                "Les événements de ces agendas s'affichent au planning (en pointillé) " +
                    "et déclenchent un rappel. Le boîtier ne fait que les lire : rien " +
                    "n'est jamais modifié dans l'agenda d'origine.",
                modifier = Modifier.padding(HaaSpacing.lg),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // Shows the last error from reload or act; it stays until a later reload succeeds.
            error.value?.let { Banner("⚠ $it", isError = true, modifier = Modifier.padding(horizontal = HaaSpacing.lg)) }

            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(HaaSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
            ) {
                // The loading placeholder only appears when nothing is listed yet, so a refresh
                // keeps the existing cards visible instead of blanking them.
                if (loading.value && calendars.value.isEmpty()) {
                    item(key = "loading") { CenterMessage("Chargement…", Modifier.fillParentMaxSize()) }
                }
                // The empty message is suppressed while an error is shown, so a failed first load
                // shows only the banner, not "Aucun agenda."
                if (!loading.value && error.value == null && calendars.value.isEmpty()) {
                    item(key = "empty") { CenterMessage("Aucun agenda.", Modifier.fillParentMaxSize()) }
                }
                // Keys are prefixed "cal-" so a calendar id can never collide with the "loading"
                // or "empty" item keys.
                items(calendars.value, key = { "cal-${it.id}" }) { calendar ->
                    CalendarCard(
                        calendar = calendar,
                        busy = busyId.value == calendar.id,
                        onToggle = { on ->
                            agendasScreenAct(scope, busyId, api, loading, calendars, error, calendar.id) {
                                api.updateCalendar(calendar.id, enabled = on)
                            }
                        },
                        onSync = {
                            agendasScreenAct(scope, busyId, api, loading, calendars, error, calendar.id) {
                                api.syncCalendar(calendar.id)
                            }
                        },
                        onDelete = { deleting.value = calendar },
                        onReminder = { minutes ->
                            agendasScreenAct(scope, busyId, api, loading, calendars, error, calendar.id) {
                                api.updateCalendar(calendar.id, reminderMinutes = minutes, noReminder = minutes == null)
                            }
                        },
                    )
                }
            }

            Button(
                onClick = { adding.value = true },
                modifier = Modifier.fillMaxWidth().padding(HaaSpacing.lg),
            ) { Text("Ajouter un agenda") }
        }
    }

    if (adding.value) {
        // Errors from addCalendar are not caught here; they propagate to the dialog, which shows
        // them and stays open. Only on success is the dialog closed and the list reloaded.
        val onAdd: suspend (String, String?, String?, Int?) -> Unit = { name, url, ics, reminder ->
            api.addCalendar(name, url, ics, reminder)
            // Reloads before closing: this runs in the dialog's scope, which closing cancels.
            reload(api, loading, calendars, error)
            adding.value = false
        }
        AddCalendarDialog(
            onDismiss = { adding.value = false },
            onAdd = onAdd,
        )
    }

    deleting.value?.let { calendar ->
        HaaAlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = {
                TextButton(onClick = {
                    deleting.value = null
                    agendasScreenAct(scope, busyId, api, loading, calendars, error, calendar.id) {
                        api.deleteCalendar(calendar.id)
                    }
                }) { Text("Supprimer") }
            },
            dismissButton = {
                TextButton(onClick = { deleting.value = null }) { Text("Annuler") }
            },
            title = { Text("Supprimer cet agenda ?") },
            text = {
                Text(
                    "« ${calendar.name} » et ses événements disparaissent du planning. " +
                        "L'agenda d'origine (chez Google) n'est pas touché.",
                )
            },
        )
    }
}

/**
 * Loading is reset in finally, so it ends even on failure. The error is cleared only when
 * calendars() succeeds, so a failed reload keeps the previous list and shows the new message.
 */
private suspend fun reload(
    api: CreatorApi,
    loading: MutableState<Boolean>,
    calendars: MutableState<List<BoxCalendar>>,
    error: MutableState<String?>,
) {
    loading.value = true
    try {
        calendars.value = api.calendars()
        error.value = null
    } catch (e: Exception) {
        error.value = creatorMessage(e)
    } finally {
        loading.value = false
    }
}

/**
 * Shared path for every per-calendar action: busyId disables that card's buttons for the whole
 * call and the following reload. If the action throws, the reload is skipped and the message goes
 * to the screen banner. busyId is cleared in finally on both paths, unless another card took it.
 */
internal fun agendasScreenAct(
    scope: CoroutineScope,
    busyId: MutableState<String?>,
    api: CreatorApi,
    loading: MutableState<Boolean>,
    calendars: MutableState<List<BoxCalendar>>,
    error: MutableState<String?>,
    id: String,
    action: suspend () -> Unit,
) {
    scope.launch {
        busyId.value = id
        try {
            action()
            reload(api, loading, calendars, error)
        } catch (e: Exception) {
            error.value = creatorMessage(e)
        } finally {
            // Only this card's mark is cleared: another card's running action keeps its own.
            if (busyId.value == id) busyId.value = null
        }
    }
}

/** The list reload as a coroutine block, for a refresh button. */
internal fun refreshCalendarsBlock(
    api: CreatorApi,
    loading: MutableState<Boolean>,
    calendars: MutableState<List<BoxCalendar>>,
    error: MutableState<String?>,
): suspend CoroutineScope.() -> Unit = { reload(api, loading, calendars, error) }

internal fun agendasScreenLoading(loading: MutableState<Boolean>): Boolean = loading.value

/** Opens the delete confirmation for [calendar]. */
internal fun agendasScreenSetDeleting(deleting: MutableState<BoxCalendar?>, calendar: BoxCalendar) {
    deleting.value = calendar
}

/**
 * A null colour uses the default hex; any value parseColor rejects, such as a malformed string,
 * also falls back to the same colour, because every Throwable is caught.
 */
fun parseColor(hex: String?): Color = try {
    Color(android.graphics.Color.parseColor(hex ?: "#3B7DD8"))
} catch (e: Throwable) {
    Color(0xFF3B7DD8)
}

private fun syncText(calendar: BoxCalendar): String {
    // lastSync is read as epoch milliseconds and formatted with the device locale's short date and
    // time; null gives "pas encore lu". Example result: "lu le <date heure> · 12 événement(s)".
    val last = calendar.lastSync?.let { "lu le " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it)) } ?: "pas encore lu"
    return "$last · ${calendar.eventCount} événement(s)"
}

@Composable
private fun CalendarCard(
    calendar: BoxCalendar,
    busy: Boolean,
    onToggle: (Boolean) -> Unit,
    onSync: () -> Unit,
    onDelete: () -> Unit,
    onReminder: (Int?) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Per-card flag for the reminder dialog; it is remembered inside the card, so each calendar
    // has its own.
    val editing = remember { mutableStateOf(false) }

    HaaCard(
        modifier = Modifier.fillMaxWidth(),
        accent = parseColor(calendar.color),
    ) {
        Column(
            modifier = Modifier.padding(HaaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs),
        ) {
            // Ligne 1 : nom/source, et l'interrupteur d'affichage.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(HaaSpacing.md)) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(calendar.name, style = MaterialTheme.typography.titleMedium)
                    // Only the "url" source shows the host; every other source value is labelled
                    // as a file, and a null host leaves an empty suffix.
                    val source = if (calendar.source == "url") "Adresse iCal · ${calendar.host ?: ""}" else "Fichier .ics"
                    Text(
                        "$source · ${reminderText(calendar.reminderMinutes)}",
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text("Afficher", style = MaterialTheme.typography.bodySmall)
                // Toggling sends the new value to the server; the switch reflects calendar.enabled
                // and only changes after the reload returns.
                Switch(checked = calendar.enabled, onCheckedChange = onToggle, enabled = !busy)
            }

            // Ligne 2 : état de la dernière lecture.
            Text(syncText(calendar), color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            calendar.lastError?.let {
                Text("⚠ $it", color = scheme.error, style = MaterialTheme.typography.bodySmall)
            }

            Row(horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm), verticalAlignment = Alignment.Top) {
                // Re-reading is offered only for address-based calendars; file calendars have no
                // source to read again.
                if (calendar.source == "url") {
                    OutlinedButton(onClick = onSync, enabled = !busy) { Text("Relire") }
                }
                OutlinedButton(onClick = { editing.value = true }, enabled = !busy) { Text("Rappel") }
                OutlinedButton(onClick = onDelete, enabled = !busy) { Text("Supprimer") }
            }
        }
    }

    if (editing.value) {
        ReminderDialog(
            current = calendar.reminderMinutes,
            onDismiss = { editing.value = false },
            onSave = { minutes ->
                editing.value = false
                onReminder(minutes)
            },
        )
    }
}

@Composable
private fun ReminderDialog(current: Int?, onDismiss: () -> Unit, onSave: (Int?) -> Unit) {
    // Seeded from current only when the dialog first opens; later changes to current do not reset
    // the field while it is open.
    val text = remember { mutableStateOf(current?.toString() ?: "") }
    // Re-parsed on every recomposition. A failure disables Enregistrer and its exception message
    // becomes the field's error text.
    val parsed = runCatching { parseReminder(text.value) }
    HaaAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(parsed.getOrNull()) }, enabled = parsed.isSuccess) {
                Text("Enregistrer")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
        title = { Text("Rappel des événements") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
                Text(
                    "Pour les événements de cet agenda : minutes avant le début. Vide = aucun rappel.",
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { v -> text.value = v.filter(Char::isDigit).take(4) },
                    label = { Text("Minutes avant") },
                    supportingText = if (parsed.isFailure) {
                        { Text(parsed.exceptionOrNull()?.message ?: "") }
                    } else {
                        null
                    },
                    isError = parsed.isFailure,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            }
        },
    )
}

/** Ajout : une adresse iCal, ou un fichier .ics choisi (nom repris pour l'agenda). */
@Composable
private fun AddCalendarDialog(
    onDismiss: () -> Unit,
    onAdd: suspend (name: String, url: String?, ics: String?, reminderMinutes: Int?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    val ics = remember { mutableStateOf<String?>(null) }
    val fileName = remember { mutableStateOf<String?>(null) }
    val reminder = remember { mutableStateOf("30") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // The picker result arrives on the main thread; reading happens on Dispatchers.IO and the
    // state updates after withContext return on the dialog scope.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // A null stream from the resolver turns into an exception here and is reported
                    // through the catch below.
                    context.contentResolver.openInputStream(uri)!!.use { stream ->
                        // Lecture bornée à MAX_ICS_BYTES.
                        val buffer = ByteArrayOutputStream()
                        val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
                        var total = 0
                        while (true) {
                            val read = stream.read(chunk)
                            // A read of zero or -1 ends the loop; the size check runs before
                            // writing, so an oversize chunk is never buffered.
                            if (read <= 0) break
                            total += read
                            // Example: a 5,242,881-byte file passes the limit by one byte on its
                            // last chunk and throws with the size message.
                            if (total > MAX_ICS_BYTES) {
                                throw IllegalStateException(
                                    "Fichier trop volumineux (5 Mo maximum)",
                                )
                            }
                            buffer.write(chunk, 0, read)
                        }
                        // Decoded as UTF-8 regardless of the file's declared type.
                        ics.value = buffer.toString(Charsets.UTF_8.name())
                    }
                }
                error.value = null
                // lastPathSegment may itself contain slashes for some providers, so only the part
                // after the last one is kept.
                fileName.value = uri.lastPathSegment?.substringAfterLast('/')
                // Fills the name only if the user left it blank, dropping the extension: a file
                // named "ecole.ics" gives "ecole".
                if (name.value.isBlank()) name.value = fileName.value?.substringBeforeLast('.') ?: ""
                // Choosing a file clears the address, so only one source is sent; the address
                // field does the reverse.
                url.value = ""
                // An empty file still counts as chosen for ready, because ics is an empty string
                // and not null, but this message warns the user.
                if (ics.value.isNullOrEmpty()) error.value = "Impossible de lire le fichier."
            } catch (e: Exception) {
                // Any failure, including the size limit, forgets the file so ready cannot become
                // true on a partial read.
                ics.value = null
                error.value = creatorMessage(e)
            }
        }
    }

    val parsed = runCatching { parseReminder(reminder.value) }
    // Requires a name, either an address or a read file, a valid reminder, and no add in progress.
    val ready = name.value.isNotBlank() && (url.value.isNotBlank() || ics.value != null) &&
        parsed.isSuccess && !busy.value

    HaaAlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        busy.value = true
                        error.value = null
                        try {
                            // On success the screen closes this dialog, so busy is not reset here;
                            // it only needs resetting when onAdd throws.
                            onAdd(
                                name.value.trim(),
                                url.value.trim().ifBlank { null },
                                ics.value,
                                parsed.getOrNull(),
                            )
                        } catch (e: Exception) {
                            error.value = creatorMessage(e)
                            busy.value = false
                        }
                    }
                },
                enabled = ready,
            ) { Text("Ajouter") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy.value) { Text("Annuler") } },
        title = { Text("Nouvel agenda") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
                error.value?.let {
                    Text("⚠ $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text("Nom (« Anniversaires », « Scolaire »…)") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = url.value,
                    onValueChange = {
                        url.value = it
                        if (it.isNotBlank()) {
                            // Typing a non-blank address drops any chosen file; whitespace alone
                            // keeps it.
                            ics.value = null
                            fileName.value = null
                        }
                    },
                    label = { Text("Adresse iCal") },
                    supportingText = { Text("https://…") },
                    singleLine = true,
                )
                Text("ou", style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onClick = { picker.launch(arrayOf("text/calendar", "text/plain", "application/octet-stream", "*/*")) }) {
                    Text(fileName.value?.let { "Fichier : $it" } ?: "Choisir un fichier .ics")
                }
                OutlinedTextField(
                    value = reminder.value,
                    onValueChange = { v -> reminder.value = v.filter(Char::isDigit).take(4) },
                    label = { Text("Rappel : minutes avant") },
                    supportingText = if (parsed.isFailure) {
                        { Text(parsed.exceptionOrNull()?.message ?: "") }
                    } else {
                        null
                    },
                    isError = parsed.isFailure,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // Shown for the whole onAdd call, which includes the server reading the calendar.
                if (busy.value) {
                    Text("Lecture de l'agenda…", style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}
