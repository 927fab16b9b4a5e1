/*
 * Builds the editor sections for a task triggered by a sensor: which sensor to watch, the state it
 * must be in, when the condition is checked, and how often the task may repeat. Each composable
 * reads the current form from EditorUi and never changes it in place; every edit passes a copy
 * with one field changed to ui.onForm, and the new values appear on the next recomposition. Error
 * messages come from ui.stepProblems through message, keyed by FormField. The event and loop
 * sections share SensorLoopInputs for their two numeric inputs, and both time inputs go through
 * TimeField.
 */
package fr.alvoro.creator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

import fr.alvoro.core.HaaSpacing

/** Condition sur un capteur : choix du capteur, état voulu et comportement. */
@Composable
fun SensorConditionFields(ui: EditorUi) {
    val form = ui.form
    val scheme = MaterialTheme.colorScheme
    // A null list means "still loading", which keeps loading apart from a loaded but empty list.
    var sensors by remember { mutableStateOf<List<BoxSensor>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }

    // Keyed on ui.state, so the fetch runs again whenever the state object changes. Only sensors
    // marked enabled are kept.
    LaunchedEffect(ui.state) {
        try {
            sensors = ui.state.api.sensors().sensors.filter { it.enabled }
            loadError = null
        } catch (e: Exception) {
            // A failure sets loadError but leaves sensors as it was, so a list from an earlier
            // successful load stays on screen and the error text is not shown.
            loadError = creatorMessage(e)
        }
    }

    SectionLabel("Capteur")
    val sensorError = ui.stepProblems.message(FormField.LINK_SENSOR)
    // Branch order matters: the loading text appears only while both values are null. The next
    // branch covers a failed first load and an empty list, and loadError takes priority over the
    // "no sensor" hint.
    when {
        sensors == null && loadError == null ->
            Text("Lecture des capteurs…", color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        sensors.isNullOrEmpty() ->
            Text(loadError ?: "Aucun capteur n'est installé. Ajoute-en un dans Réglages, section Capteurs.",
                color = scheme.error, style = MaterialTheme.typography.bodySmall)
        else -> PillRow {
            // The earlier branches rule out null and empty, so `!!` cannot throw here. A delegated
            // `var` cannot be smart-cast, which is why the assertion is written out.
            for (sensor in sensors!!) {
                // The pill shows the id when the name is blank. It is selected by comparing ids,
                // and tapping a selected pill stores the same id again.
                Pill(
                    label = sensor.name.ifBlank { sensor.id },
                    selected = sensor.id == form.sensorId,
                    onClick = { ui.onForm(form.copy(sensorId = sensor.id)) },
                )
            }
        }
    }
    // The sensor validation error is shown under every branch above, including while the list is
    // loading.
    if (sensorError != null) {
        Text(sensorError, color = scheme.error, style = MaterialTheme.typography.bodySmall)
    }

    PillRow {
        // sensorPresent is a Boolean, so exactly one of the two pills is always selected.
        Pill("👤 Présent / actif", form.sensorPresent) {
            ui.onForm(form.copy(sensorPresent = true))
        }
        Pill("🚫 Absent / inactif", !form.sensorPresent) {
            ui.onForm(form.copy(sensorPresent = false))
        }
    }
    // Un capteur qui n'a encore rien signalé n'est dans aucun des deux états :
    // la condition n'est alors pas remplie.
    Text(
        "Un capteur qui n'a encore rien signalé n'est ni présent ni absent : " +
            "la condition n'est alors pas remplie.",
        color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
    )

    SectionLabel("Comportement")
    // Le mode décide quand la condition est évaluée : à une heure donnée,
    // ou dès que le capteur change.
    PillRow {
        Pill("⏰ À une heure, si…", form.behavior == SensorBehavior.TIMED) {
            ui.onForm(form.copy(behavior = SensorBehavior.TIMED))
        }
        Pill("⚡ Dès que le capteur change", form.behavior == SensorBehavior.EVENT) {
            ui.onForm(form.copy(behavior = SensorBehavior.EVENT))
        }
    }
    // Only TIMED gets the "at a set time" help text; every other behavior value shows the event
    // wording.
    Text(
        text = if (form.behavior == SensorBehavior.TIMED) {
            "À l'heure choisie, la tâche part seulement si le capteur est dans l'état voulu depuis " +
                "quelques secondes."
        } else {
            "La tâche part quand le capteur passe à l'état voulu, dans la plage horaire choisie."
        },
        color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
    )
}

/** Condition du mode réactif : jours + fenêtre d'écoute + répétition. */
@Composable
fun SensorEventFields(ui: EditorUi) {
    val form = ui.form
    val scheme = MaterialTheme.colorScheme

    SectionLabel("Jours")
    Row(horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
        verticalAlignment = Alignment.CenterVertically) {
        Text("Jours de la semaine", modifier = Modifier.weight(1f),
            color = scheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        // "Tous" counts as selected when the set holds 7 values, and tapping it stores 1 through
        // 7. "Aucun" clears the set.
        Pill("Tous", form.days.size == 7) { ui.onForm(form.copy(days = (1..7).toSet())) }
        Pill("Aucun", form.days.isEmpty()) { ui.onForm(form.copy(days = emptySet())) }
    }
    PillRow {
        // Each day pill toggles its value: with days {1, 3}, tapping day 3 leaves {1}, and tapping
        // day 5 gives {1, 3, 5}.
        for ((value, label) in dayLabels) {
            Pill(label, value in form.days) {
                ui.onForm(form.copy(
                    days = if (value in form.days) form.days - value else form.days + value))
            }
        }
    }
    // This warning is worked out from the form itself, not from stepProblems, so it appears as
    // soon as the last day is deselected.
    if (form.days.isEmpty()) {
        Text("Choisis au moins un jour pour enregistrer la tâche.",
            color = scheme.error, style = MaterialTheme.typography.bodySmall)
    }

    SectionLabel("Plage horaire")
    // Both time fields share the FormField.TIME error, so a range problem outlines both fields in
    // red.
    val rangeError = ui.stepProblems.message(FormField.TIME)
    Row(horizontalArrangement = Arrangement.spacedBy(HaaSpacing.md),
        verticalAlignment = Alignment.Top) {
        TimeField("De (HH:MM)", form.eventFrom, { ui.onForm(form.copy(eventFrom = it)) },
            ui, Modifier.weight(1f), isError = rangeError != null)
        TimeField("À (HH:MM)", form.eventUntil, { ui.onForm(form.copy(eventUntil = it)) },
            ui, Modifier.weight(1f), isError = rangeError != null)
    }
    // Sans erreur, rappelle que la plage couvre toute la journée par défaut.
    Text(
        text = rangeError ?: "Toute la journée par défaut. Seul un changement du capteur dans " +
            "cette plage déclenche la tâche.",
        color = if (rangeError != null) scheme.error else scheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )

    // Sans répétition, la tâche part une seule fois par jour ; avec, un
    // minimum sépare deux passages.
    SectionLabel("Répétition")
    // Switching off changes only loopOn, so loopInterval and loopMax stay in the form and come
    // back if the switch is turned on again.
    SwitchRow("Peut se répéter dans la journée (sinon, une seule fois par jour)",
        checked = form.loopOn,
        onCheckedChange = { ui.onForm(form.copy(loopOn = it)) })
    if (form.loopOn) {
        SensorLoopInputs(ui, intervalLabel = "Au moins (min) entre deux passages",
            runsLabel = "Passages max par jour")
    }
}

/** Condition d'un rythme imposé : toutes les N min + passages max. */
@Composable
fun SensorLoopFields(ui: EditorUi) {
    SectionLabel("Répétition")
    SwitchRow("Rejouer tant que la condition reste vraie",
        checked = ui.form.loopOn,
        onCheckedChange = { ui.onForm(ui.form.copy(loopOn = it)) })
    // The interval and run-count inputs are composed only while repetition is on.
    if (ui.form.loopOn) {
        SensorLoopInputs(ui, intervalLabel = "Toutes les (min)", runsLabel = "Passages max")
    }
}

/**
 * Shared by the event and loop sections; only the two labels differ.
 */
@Composable
private fun SensorLoopInputs(ui: EditorUi, intervalLabel: String, runsLabel: String) {
    val form = ui.form
    // One REPEAT error covers both numbers and is shown once below the row.
    val error = ui.stepProblems.message(FormField.REPEAT)
    Row(horizontalArrangement = Arrangement.spacedBy(HaaSpacing.md),
        verticalAlignment = Alignment.Top) {
        NumberField(intervalLabel, form.loopInterval,
            { ui.onForm(form.copy(loopInterval = it)) }, Modifier.weight(1f))
        NumberField(runsLabel, form.loopMax,
            { ui.onForm(form.copy(loopMax = it)) }, Modifier.weight(1f))
    }
    if (error != null) {
        Text(error, color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun TimeField(label: String, value: String, onChange: (String) -> Unit,
                      ui: EditorUi, modifier: Modifier, isError: Boolean) {
    // Each keystroke goes through TimeText.mask before it reaches the form. Because the field
    // displays the form value, the user sees only the masked text. The Done key hands off to
    // ui.onKeyboardDone.
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(TimeText.mask(it)) },
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        isError = isError,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { ui.onKeyboardDone() }),
        singleLine = true,
    )
}
