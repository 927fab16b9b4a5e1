/*
 * Turns box escalation records into French status text, emoji, colours and time labels, and
 * renders them as cards for a carer. The list helpers prepare a list before display: recent drops
 * ids hidden by hand and taken or seen rows older than AUTO_HIDE_MS, and forTablet narrows the
 * list to one tablet label. HistoryScreen collects the session's history flow and builds filter
 * chips from the distinct tablet labels. It then shows an error text when the history is null, an
 * empty-state text when the filtered list is empty, and a lazy list of rows otherwise.
 * SwipeableEscalationRow wraps a row so that a swipe to either side calls onHide.
 */
package fr.alvoro.aidant

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.HaaTheme
import fr.alvoro.creator.BoxEscalation
import fr.alvoro.creator.HaaCard
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Resolved or seen rows drop out of the history after 24 h. */
const val AUTO_HIDE_MS = 24L * 60 * 60 * 1000

/** How many escalations show on the control-panel home. */
const val HOME_HISTORY_COUNT = 4

/**
 * Any state outside the four listed, "pending" included, falls to "Sans réponse"; taken and seen
 * use `by` and fall back to a generic carer when it is null.
 */
fun BoxEscalation.statusLabel(): String = when (state) {
    "unreachable" -> "Aucun aidant joignable"
    "taken" -> "Pris en charge par ${by ?: "un aidant"}"
    "seen" -> "Vu par ${by ?: "un aidant"}"
    "suspended" -> "Escalade suspendue (maintenance)"
    else -> "Sans réponse"
}

/**
 * Mirrors the branches of statusLabel, so an unknown state gets the red dot just as it gets "Sans
 * réponse".
 */
fun BoxEscalation.statusEmoji(): String = when (state) {
    "unreachable" -> "⚠️"
    "taken" -> "🟢"
    "seen" -> "👁"
    "suspended" -> "⏸"
    else -> "🔴"
}

/**
 * Only the exact mode "call" counts as a call; every other value reads as a notification.
 */
fun BoxEscalation.modeLabel(): String = if (mode == "call") "📞 Appel" else "🔔 Notification"

/** "Aujourd'hui 22:14", "Hier 22:14", or "12/07 22:14" for older ones. */
fun whenLabel(at: Long, now: Long, zone: ZoneId = ZoneId.systemDefault()): String {
    // Both timestamps go into the same zone, so "today" means the calendar day of now in that
    // zone, not the last 24 hours. For example, at 23:50 yesterday with now at 00:10 gives "Hier
    // 23:50".
    val instant = Instant.ofEpochMilli(at).atZone(zone)
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    val time = instant.format(DateTimeFormatter.ofPattern("HH:mm"))
    // Every date that is neither today nor yesterday, a later date included, uses the day/month
    // form.
    return when (val date = instant.toLocalDate()) {
        today -> "Aujourd'hui $time"
        today.minusDays(1) -> "Hier $time"
        else -> instant.format(DateTimeFormatter.ofPattern("dd/MM HH:mm"))
    }
}

/**
 * Only taken and seen rows auto-hide; unreachable, suspended and pending rows stay until hidden by
 * hand. Age runs from resolvedAt, or from at when that is null. With at = 0, resolvedAt = null and
 * now = 86_400_000, the gap equals AUTO_HIDE_MS and the row is hidden because the test is >=.
 */
fun BoxEscalation.autoHidden(now: Long): Boolean =
    (state == "taken" || state == "seen") && now - (resolvedAt ?: at) >= AUTO_HIDE_MS

/** Drops entries hidden by hand and those hidden automatically. */
fun List<BoxEscalation>.recent(now: Long, hidden: Set<String>): List<BoxEscalation> =
    filter { it.id !in hidden && !it.autoHidden(now) }

/** The same list, scoped to one tablet when a filter is on. */
fun List<BoxEscalation>.forTablet(tablet: String?): List<BoxEscalation> =
    if (tablet == null) this else filter { it.tabletLabel == tablet }

/**
 * Pending is coloured like unreachable, as an unanswered alert, while seen and suspended get the
 * muted colour.
 */
@Composable
private fun statusColor(entry: BoxEscalation): Color = when (entry.state) {
    "unreachable", "pending" -> MaterialTheme.colorScheme.error
    "taken" -> HaaTheme.colors.success
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}

/** One escalation as the carer reads it: what happened, who saw it, when. */
@Composable
fun EscalationRow(entry: BoxEscalation, onClick: (() -> Unit)? = null) {
    HaaCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(HaaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs),
        ) {
            Text(
                "${entry.statusEmoji()} ${entry.statusLabel()}",
                style = MaterialTheme.typography.titleSmall,
                color = statusColor(entry),
            )
            // Blank labels become null so listOfNotNull drops them and no stray " · " appears;
            // when both are blank, the subject line is skipped.
            val subject = listOfNotNull(entry.tabletLabel.ifBlank { null }, entry.taskTitle.ifBlank { null })
                .joinToString(" · ")
            if (subject.isNotEmpty()) {
                Text(subject, style = MaterialTheme.typography.bodyMedium)
            }
            // The clock is read at composition, so the Aujourd'hui/Hier label only changes when
            // the row recomposes.
            Text(
                "${entry.modeLabel()} · ${whenLabel(entry.at, System.currentTimeMillis())}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** An [EscalationRow] that can be swiped away to hide it from the list. */
@Composable
fun SwipeableEscalationRow(
    entry: BoxEscalation,
    onHide: () -> Unit,
    onClick: (() -> Unit)? = null,
) {
    val scheme = MaterialTheme.colorScheme
    // Settled is refused, and any swipe that reaches either end calls onHide before the change is
    // accepted, so both directions hide the row.
    val state = rememberSwipeToDismissBoxState(confirmValueChange = {
        if (it == SwipeToDismissBoxValue.Settled) false else {
            onHide()
            true
        }
    })
    SwipeToDismissBox(
        state = state,
        backgroundContent = {
            val alignment = if (state.dismissDirection == SwipeToDismissBoxValue.StartToEnd) {
                Alignment.CenterStart
            } else {
                Alignment.CenterEnd
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(MaterialTheme.shapes.medium)
                    .background(scheme.surfaceVariant)
                    .padding(horizontal = HaaSpacing.lg),
                contentAlignment = alignment,
            ) { Text("Masquer", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge) }
        },
    ) { EscalationRow(entry = entry, onClick = onClick) }
}

/** The full history, read off the box (30 days). */
@Composable
fun HistoryScreen(session: AidantSession) {
    val history by session.history.collectAsStateWithLifecycle()
    // Null means no tablet filter; rememberSaveable keeps the chosen chip across configuration
    // changes.
    var tablet by rememberSaveable { mutableStateOf<String?>(null) }
    // The system back gesture leaves the screen the same way as the Retour button.
    BackHandler { session.closeHistory() }
    // A null history is treated as empty for the chips and the filter; the null case still gets
    // its own message below.
    val all = history.orEmpty()
    // Labels keep first-seen order, and blank ones are left out so no empty chip is drawn.
    val tablets = all.map { it.tabletLabel }.filter { it.isNotBlank() }.distinct()
    val shown = all.forTablet(tablet)
    Column(
        Modifier.fillMaxSize().padding(HaaSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(HaaSpacing.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(HaaSpacing.md)) {
            OutlinedButton(onClick = { session.closeHistory() }, content = { Text("Retour") })
            Text("Historique des alertes", style = MaterialTheme.typography.titleLarge)
        }
        Text("Les 30 derniers jours, lus sur le boîtier.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Filter chips only when the history covers several tablets.
        if (tablets.size > 1) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
            ) {
                // "Toutes" is selected only while no tablet is chosen, and tapping it clears the
                // filter.
                FilterChip(tablet == null, { tablet = null }, { Text("Toutes") })
                tablets.forEach { label ->
                    FilterChip(tablet == label, { tablet = label }, { Text(label) })
                }
            }
        }
        when {
            // Checked before the empty case, because a null history also leaves shown empty and
            // needs the distinct unreachable message.
            history == null -> Text(
                "Le boîtier ne répond pas : l'historique est conservé sur le boîtier, réessaie quand il est joignable.",
                color = MaterialTheme.colorScheme.error,
            )

            shown.isEmpty() -> Text("Aucune alerte sur cette période.", style = MaterialTheme.typography.bodyMedium)

            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
                // Rows are keyed by id so each row keeps its identity when the list changes;
                // LazyColumn requires these keys to be unique.
                items(shown, key = { it.id }) { EscalationRow(it) }
            }
        }
    }
}
