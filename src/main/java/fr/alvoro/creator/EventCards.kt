/*
 * Renders one day's planning events in the creator screen. The day's events are filtered and
 * ordered with `on`, then turned into lazy list rows by `eventItems`, each drawn by `EventCard`. A
 * card's eye button and switch route back to `CreatorState.toggleEvent`, with the untouched
 * setting passed as null. The dialogs cover three cases: asking whether a change to a recurring
 * event applies to one day or to the whole series, showing an imported event read-only, and
 * picking which kind of item to add.
 */
package fr.alvoro.creator

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.alvoro.core.HaaAlertDialog
import fr.alvoro.core.HaaSizes
import fr.alvoro.core.HaaSpacing
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * Dash pattern in pixels: 14 drawn, then 10 skipped, repeated along the card border of imported
 * events.
 */
private val DASH = PathEffect.dashPathEffect(floatArrayOf(14f, 10f))

/** Événements d'un jour, triés par heure (le jour sans heure d'abord). */
fun List<PlanningEvent>.on(date: LocalDate): List<PlanningEvent> =
    filter { it.date == date.toString() }
        .sortedWith(compareBy({ it.start != null }, { it.start }, { it.title }))

/** Plage lisible ("09:00–10:00"), ou "Journée" sans heure. */
fun PlanningEvent.hoursText(): String = when {
    // With start "09:00" and end "10:00" this gives "09:00–10:00". With only a start it gives
    // "09:00" alone. An end without a start is ignored, and the text is "Journée".
    start == null -> "Journée"
    end != null -> "$start–$end"
    else -> start
}

/**
 * Une ligne de la liste d'un jour : heures · titre · origine, masqué,
 * rappel ; à droite, l'affichage 👁/🙈 et l'interrupteur du rappel.
 */
@Composable
fun EventCard(
    event: PlanningEvent,
    onClick: () -> Unit,
    onToggleVisible: (Boolean) -> Unit,
    onToggleEnabled: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val tone = parseColor(event.color)
    val shape = MaterialTheme.shapes.medium
    // Les événements importés se dessinent en pointillés.
    val stroke = if (event.imported)
        Stroke(width = 4f, pathEffect = DASH)
    else Stroke(width = 4f)
    // A card is dimmed when it is hidden or its reminder is off. Either flag alone is enough.
    val muted = !event.visible || !event.enabled
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .clickable(onClick = onClick)
            .drawBehind {
                // The border is drawn in `drawBehind`, placed before `padding`, so it follows the
                // full card bounds rather than the padded content.
                drawRoundRect(
                    color = tone,
                    cornerRadius = CornerRadius(12.dp.toPx()),
                    style = stroke,
                )
            }
            .padding(start = HaaSpacing.md, top = HaaSpacing.sm, end = HaaSpacing.sm, bottom = HaaSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = event.hoursText(),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                color = if (muted) scheme.onSurfaceVariant else scheme.onSurface,
            )
            Text(
                text = "🗓 ${event.title}",
                style = MaterialTheme.typography.titleMedium,
                color = if (muted) scheme.onSurfaceVariant else scheme.onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Builds the grey metadata line. For example, an imported, hidden event with a
            // 15-minute reminder gives "Agenda <source> · masqué · 🔔 <reminderText(15)>". When the
            // reminder is disabled, "sans rappel" replaces the bell part, even if minutes are set.
            val meta = buildList {
                add(if (event.imported) "Agenda ${event.sourceName}" else "Événement")
                if (!event.visible) add("masqué")
                if (!event.enabled) add("sans rappel")
                else event.reminderMinutes?.let { add("🔔 ${reminderText(it)}") }
            }.joinToString(" · ")
            Text(
                text = meta,
                style = MaterialTheme.typography.bodySmall,
                color = scheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Sends the inverse of the current visibility, so each tap flips the event between shown
        // and hidden.
        IconButton(onClick = { onToggleVisible(!event.visible) }) {
            Text(
                text = if (event.visible) "👁" else "🙈",
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The switch hands over its new checked value directly as the requested reminder state.
        Switch(checked = event.enabled, onCheckedChange = onToggleEnabled)
    }
}

/** Les événements d'un jour, dans une liste paresseuse. */
fun LazyListScope.eventItems(
    state: CreatorState,
    events: List<PlanningEvent>,
    scope: CoroutineScope,
    onOpen: (PlanningEvent) -> Unit,
) {
    // With no events the section adds nothing at all, not even its label.
    if (events.isEmpty()) return
    item(key = "events-label") { SectionLabel("Événements") }
    // The key combines the list position and the id, so two entries sharing an id still get
    // distinct lazy list keys. The trade-off is that a row's key changes whenever its position
    // shifts.
    items(events.size, key = { i -> "ev-$i-${events[i].id}" }) { i ->
        val event = events[i]
        // Each toggle passes null in the slot of the setting it does not change: visibility first,
        // reminder second.
        EventCard(
            event = event,
            onClick = { onOpen(event) },
            onToggleVisible = { state.toggleEvent(scope, event, it, null) },
            onToggleEnabled = { state.toggleEvent(scope, event, null, it) },
        )
    }
}

/** Demande si un changement vaut pour ce jour seulement ou pour toute la série. */
@Composable
fun EventScopeDialog(
    ask: EventScopeAsk,
    onDay: () -> Unit,
    onSeries: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Visibility is checked before the reminder, so a non-null `visible` decides the wording
    // whatever `enabled` holds. A null `enabled` falls through to the "réactiver" wording.
    val what = when {
        ask.visible == false -> "masquer"
        ask.visible == true -> "ré-afficher"
        ask.enabled == false -> "désactiver le rappel de"
        else -> "réactiver le rappel de"
    }
    // The confirm slot applies the change to this day only. The dismiss slot holds two buttons,
    // one for the whole series and one for cancel, which only dismisses.
    HaaAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDay) { Text("Ce jour seulement") }
        },
        dismissButton = {
            Row {
                TextButton(onClick = onSeries) { Text("Toute la série") }
                TextButton(onClick = onDismiss) { Text("Annuler") }
            }
        },
        title = { Text("« ${ask.event.title} » revient plusieurs jours") },
        text = {
            Text("Tu veux $what cet événement seulement le ${DateText.format(ask.event.date)}, ou pour toute la série ?")
        },
    )
}

/** Détail d'un événement importé, en lecture seule. */
@Composable
fun ImportedEventDialog(
    event: PlanningEvent,
    onDismiss: () -> Unit,
) = HaaAlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
        TextButton(onClick = onDismiss) { Text("OK") }
    },
    title = { Text(event.title) },
    text = {
        Column(verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs)) {
            // The first line gives the formatted date plus either the time range or "Journée",
            // taken from `hoursText`.
            Text("${DateText.format(event.date)} · ${event.hoursText()}")
            Text("Agenda « ${event.sourceName} » · ${reminderText(event.reminderMinutes)}")
            // The note paragraph appears only when the event has one.
            event.note?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(top = HaaSpacing.sm),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // There are no edit controls: the only action is the OK button, which just dismisses.
            Text(
                text = "Cet événement vient d'un agenda importé : il se modifie dans l'agenda d'origine.",
                modifier = Modifier.padding(top = HaaSpacing.sm),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    },
)

/** Choix de ce qu'on ajoute : tâche, modèle ou événement. */
@Composable
fun NewItemDialog(
    onTask: () -> Unit,
    onEvent: () -> Unit,
    onTemplate: () -> Unit,
    onDismiss: () -> Unit,
) = HaaAlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {},
    dismissButton = {
        TextButton(onClick = onDismiss) { Text("Annuler") }
    },
    title = { Text("Ajouter") },
    text = {
        Column(verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
            // Four explanatory texts come before the buttons, one for each kind of item plus a
            // pointer to where sensor-triggered tasks are created.
            Text(
                "Tâche : une vidéo, un audio ou une question jouée sur la tablette, avec répétitions et escalade.",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "Modèle : une tâche que tu as déjà enregistrée comme modèle (à gérer dans « Médias et modèles »).",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "Événement : un rendez-vous au planning (ex. déjeuner chez Camille), avec un rappel en texte.",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "Les tâches lancées par un capteur se créent depuis « 📡 Action par capteur », sur l'accueil.",
                style = MaterialTheme.typography.bodySmall,
            )
            // The confirm slot is empty, so these full-width buttons are the dialog's only
            // choices. Each is at least the touch-target height. The button order (task, template,
            // event) follows the texts above, not the order of the parameters.
            OutlinedButton(
                onClick = onTask,
                modifier = Modifier.fillMaxWidth().heightIn(min = HaaSizes.touch),
            ) { Text("Tâche") }
            OutlinedButton(
                onClick = onTemplate,
                modifier = Modifier.fillMaxWidth().heightIn(min = HaaSizes.touch),
            ) { Text("Modèle") }
            OutlinedButton(
                onClick = onEvent,
                modifier = Modifier.fillMaxWidth().heightIn(min = HaaSizes.touch),
            ) { Text("Événement") }
        }
    },
)
