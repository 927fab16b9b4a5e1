/*
 * Builds the screen that creates or edits one planning event. Every input lives in a single
 * `EventForm` state that is replaced through `copy` on each change. Save first turns the form into
 * a draft with `toDraft`; if that throws, its message becomes the error banner, and if it succeeds
 * `runEditor` saves the draft. Delete opens a confirmation dialog, and for an event whose stored
 * schedule is `Schedule.Daily` it offers a second choice that removes only the occurrence on
 * `day`. `runEditor` sets `busy`, clears the error, refreshes `state` and calls `onDone` on
 * success, and reports any failure into `error`.
 */
package fr.alvoro.creator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

import fr.alvoro.core.HaaAlertDialog
import fr.alvoro.core.HaaSpacing

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Editor for a planning event.
 *
 * It has no video, question or escalation. It happens once on a date or recurs on chosen
 * weekdays, and may show a reminder on the tablets.
 */
@Composable
fun EventEditor(
    api: CreatorApi,
    state: CreatorState,
    existing: CreatorEvent?,
    day: LocalDate,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val scheme = MaterialTheme.colorScheme

    var form by remember {
        // The form is seeded from the existing event, or from a blank form for `day`. `remember`
        // has no keys, so if `existing` or `day` changes later, the edits on screen are kept and
        // the form is not rebuilt.
        mutableStateOf(existing?.let { EventForm.of(it) } ?: EventForm.forDay(day))
    }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmingDelete by remember { mutableStateOf(false) }

    /** The planning day, for deleting only this occurrence. */
    val occurrenceDate = day.toString()

    // This reads the saved draft's schedule, not `form.recurring`, so the delete dialog describes
    // the stored event even when the user has toggled the pill without saving.
    val recurring = (existing?.draft?.schedule is Schedule.Daily)

    Column(modifier.fillMaxSize()) {
        CreatorBar(
            title = if (existing == null) "Nouvel événement" else "Événement",
            onBack = onDone,
        )

        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(HaaSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.md),
        ) {
            Text(
                "Un événement apparaît au planning ; il n'a ni vidéo, ni question, ni escalade. Un rappel affiche un message en haut des tablettes.",
                style = MaterialTheme.typography.bodySmall,
                color = scheme.onSurfaceVariant,
            )
            // The banner stays until the next save or delete starts, because only `runEditor`
            // resets `error` to null.
            error?.let { Banner("⚠ $it", isError = true) }

            OutlinedTextField(
                value = form.title,
                onValueChange = { form = form.copy(title = it) },
                label = { Text("Titre") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            SectionLabel("Quand")
            PillRow {
                // Switching between one-time and recurring only flips `recurring`. The form keeps
                // both `date` and `days`, so switching back restores what was typed before.
                Pill("Une seule fois", !form.recurring, onClick = { form = form.copy(recurring = false) })
                Pill("Récurrent", form.recurring, onClick = { form = form.copy(recurring = true) })
            }
            if (form.recurring) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // "Tous" counts as selected only when all seven values are in the set, and
                    // tapping it sets the days to exactly 1..7.
                    Pill("Tous", form.days.size == 7, onClick = { form = form.copy(days = (1..7).toSet()) })
                    Pill("Aucun", form.days.isEmpty(), onClick = { form = form.copy(days = emptySet()) })
                }
                PillRow {
                    for ((value, label) in dayLabels) {
                        // Each tap toggles one day. For example, with days {1, 3}, tapping the day
                        // with value 3 leaves {1}, and tapping it again gives {1, 3}.
                        Pill(
                            label = label,
                            selected = value in form.days,
                            onClick = {
                                form = form.copy(
                                    days = if (value in form.days) form.days - value else form.days + value,
                                )
                            },
                        )
                    }
                }
            } else {
                OutlinedTextField(
                    value = form.date,
                    onValueChange = { form = form.copy(date = it) },
                    label = { Text("Date (JJ/MM/AAAA)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(HaaSpacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                // The start and end fields both pass every keystroke through `TimeText.mask`
                // before storing it, so the form never holds the raw text typed.
                OutlinedTextField(
                    value = form.time,
                    onValueChange = { form = form.copy(time = TimeText.mask(it)) },
                    label = { Text("Début · HH:MM") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f),
                )
                OutlinedTextField(
                    value = form.endTime,
                    onValueChange = { form = form.copy(endTime = TimeText.mask(it)) },
                    label = { Text("Fin · optionnel") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f),
                )
            }

            SectionLabel("Rappel")
            SwitchRow(
                label = "Prévenir avant l'événement",
                checked = form.reminderOn,
                onCheckedChange = { form = form.copy(reminderOn = it) },
            )
            // Turning the reminder off only hides these controls. The minutes stay in
            // `form.reminder` and come back when it is switched on again.
            if (form.reminderOn) {
                PillRow {
                    for (minutes in listOf(10, 30, 60, 120)) {
                        // A preset is highlighted only when the text matches it exactly. "30"
                        // selects the 30-minute pill, but "030" typed by hand selects none.
                        Pill(
                            label = reminderText(minutes),
                            selected = form.reminder == minutes.toString(),
                            onClick = { form = form.copy(reminder = minutes.toString()) },
                        )
                    }
                }
                OutlinedTextField(
                    value = form.reminder,
                    onValueChange = { v -> form = form.copy(reminder = v.filter(Char::isDigit).take(4)) },
                    label = { Text("Minutes avant") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            OutlinedTextField(
                value = form.note,
                onValueChange = { form = form.copy(note = it) },
                label = { Text("Notes (facultatif)") },
                minLines = 2,
                modifier = Modifier.fillMaxWidth(),
            )

            SwitchRow(
                label = "Visible sur la tablette",
                checked = form.visible,
                onCheckedChange = { form = form.copy(visible = it) },
            )

            Button(
                onClick = {
                    val result = runCatching { form.toDraft() }
                    result.exceptionOrNull()?.let { error = it.message }
                    if (result.isSuccess) {
                        // This cannot throw because `isSuccess` was just checked. The draft is
                        // taken before the coroutine starts, so edits made while saving do not
                        // change what is sent.
                        val draft = result.getOrThrow()
                        runEditor(scope, state, onDone, { busy = it }, { error = it }) {
                            saveEvent(existing = existing, api = api, draft = draft)
                        }
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (existing == null) "Créer l'événement" else "Enregistrer") }

            // Only a saved event can be deleted, so a new event shows no delete button.
            if (existing != null) {
                OutlinedButton(
                    onClick = { confirmingDelete = true },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Supprimer") }
            }
        }
    }

    // Checking `existing != null` here lets the dialog's lambdas use `existing` as non-null.
    if (confirmingDelete && existing != null) {
        HaaAlertDialog(
            title = { Text("Supprimer l'événement ?") },
            text = {
                Text(
                    if (recurring) {
                        "« ${existing.draft.title} » revient plusieurs jours. Tu peux ne supprimer que le jour ${DateText.formatFull(day)}."
                    } else {
                        "« ${existing.draft.title} » sera supprimé."
                    },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmingDelete = false
                    runEditor(scope, state, onDone, { busy = it }, { error = it }) {
                        // This removes the whole event. For a recurring event, the button label
                        // makes clear that this means every day.
                        deleteEvent(api, existing)
                    }
                }) { Text(if (recurring) "Supprimer tous les jours" else "Supprimer") }
            },
            dismissButton = {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    if (recurring) {
                        TextButton(onClick = {
                            confirmingDelete = false
                            runEditor(scope, state, onDone, { busy = it }, { error = it }) {
                                // `occurrenceDate` is `LocalDate.toString()`, the ISO `yyyy-MM-dd`
                                // form of the planning day, so only that occurrence is removed.
                                deleteEventOnDay(api, existing, occurrenceDate)
                            }
                        }) { Text("Ce jour seulement") }
                    }
                    // Cancel only closes the dialog and changes nothing else.
                    TextButton(onClick = { confirmingDelete = false }) { Text("Annuler") }
                }
            },
            onDismissRequest = { confirmingDelete = false },
        )
    }
}

/** Runs a save/delete and reports progress into the given callbacks. */
private fun runEditor(
    scope: CoroutineScope,
    state: CreatorState,
    onDone: () -> Unit,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    block: suspend () -> Unit,
) {
    // The coroutine runs in the composition's scope, so it is cancelled if `EventEditor` leaves
    // composition before it finishes.
    scope.launch {
        // Setting `busy` disables the save and delete buttons while the block runs. Clearing the
        // error first means an old message never shows next to a new attempt.
        setBusy(true)
        setError(null)
        try {
            block()
            // The refresh runs before `onDone`, so the screen the user returns to already shows
            // the change. If the refresh throws, the catches below keep the editor open with an
            // error, even though the block itself succeeded.
            state.refresh()
            onDone()
        } catch (illegal: IllegalArgumentException) {
            setError(illegal.message)
        } catch (error: Exception) {
            setError(creatorMessage(error))
        } finally {
            // `busy` is reset in every case, including failure and cancellation. On success this
            // happens after `onDone` has already run.
            setBusy(false)
        }
    }
}
