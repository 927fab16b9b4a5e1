/*
 * Builds the creator's task board. It shows one day of root tasks and planning events, with an
 * editing panel beside the list on wide screens or in its place on narrow ones. CreatorScreen owns
 * the shared CreatorState plus the current screen, the chosen day and the dialog flags, and passes
 * them to CreatorScreenBoxContent, which lays out the list and the detail panel. Every change that could leave an open editor goes
 * through the EditorGate's request callback, which decides when the change runs. TaskListScreen
 * works out the tree roots, suite counts and part-of-day groups from state.tasks, refreshes the
 * state on a timer, and draws each row with TaskRowCard.
 */
package fr.alvoro.creator

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.alvoro.core.HaaSizes
import fr.alvoro.core.HaaSpacing
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Auto-refresh interval of the task list. */
private const val AUTO_REFRESH_MS = 15_000L

/**
 * Fixed width of the task list in two-pane mode. Added to the calendar width, it sets the 530dp
 * threshold that CreatorScreen uses to choose two panes.
 */
internal val PHONE_TREE_PANE_WIDTH = 190.dp
internal val PHONE_CALENDAR_PANE_WIDTH = 340.dp

// ── Day buckets ───────────────────────────────────────────────────────────────

/** Coarse part-of-day bucket from the schedule's HH:mm time. */
fun dayPartLabel(schedule: Schedule?): String {
    // Reads only the first two characters of the time: "09:30" gives 9. A time written as "9:30"
    // gives "9:", which does not parse, so it falls into "Autres", just like a null schedule or a
    // null time.
    val hour = schedule?.time?.take(2)?.toIntOrNull() ?: return "Autres"
    // The ranges are: before 12 is Matin, 12–13 is Midi, 14–17 is Après-midi, and 18 or later is
    // Soir. For example, "13:45" gives 13, which is Midi.
    return if (hour < 12) "Matin" else if (hour < 14) "Midi" else if (hour < 18) "Après-midi" else "Soir"
}

/** The `scheduleSummary` minus the trailing "… à <at>" / "… <at>" fragment, i.e. the days clause. */
private fun daysText(schedule: Schedule?): String {
    // If the schedule has no time, the full summary is returned unchanged.
    val summary = scheduleSummary(schedule)
    val at = schedule?.time ?: return summary
    // Both suffixes are tried in turn; if neither matches, the summary is kept as is. With time
    // "08:00", a summary ending in " à 08:00" loses that ending.
    return summary.removeSuffix(" à $at").removeSuffix(" $at")
}

/** One task's card: accent, kind badge, title, two-line meta, time, visibility toggle, switch. */
@Composable
fun TaskRowCard(
    row: TreeRow,
    suites: Int,
    selected: Boolean,
    onClick: () -> Unit,
    onToggleVisible: (Boolean) -> Unit,
    onToggleEnabled: (Boolean) -> Unit,
) {
    val task = row.task
    val colors = colors(task.draft.content.kind)
    val onSurface = MaterialTheme.colorScheme.onSurface
    val onVariant = MaterialTheme.colorScheme.onSurfaceVariant
    val errorColor = MaterialTheme.colorScheme.error
    // The pieces are kept in this order, blank ones are dropped (for example an empty days
    // clause), and the rest are joined with " · ". A repeated task with two suites yields "… · 2
    // suites · répétée".
    val meta = buildList {
        row.linkLabel?.let(::add)
        add(daysText(task.draft.schedule))
        add(task.draft.content.kind.label)
        // Zero suites adds nothing; exactly one uses the singular form.
        if (suites > 0) add(if (suites == 1) "1 suite" else "$suites suites")
        if (task.draft.repeat != null) add("répétée")
        if (task.draft.escalation != null) add("escalade")
        if (!task.draft.visible) add("masquée")
        if (!task.draft.enabled) add("désactivée")
        if (task.isDraft) add("à compléter")
    }.filter { it.isNotBlank() }.joinToString(" · ")

    // The card's accent colour comes from the task kind. The whole card is clickable and opens the
    // editor through onClick.
    HaaCard(modifier = Modifier.fillMaxWidth(), accent = colors.accent, selected = selected, onClick = onClick) {
        Row(
            modifier = Modifier.padding(HaaSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HaaSpacing.md),
        ) {
            KindBadge(colors, glyph(task.draft.content.kind))
            Column(Modifier.weight(1f)) {
                // A draft shows its title in the error colour even when it is disabled. After that
                // check, enabled versus disabled picks the normal or muted colour.
                Text(
                    task.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = when {
                        task.isDraft -> errorColor
                        task.draft.enabled -> onSurface
                        else -> onVariant
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The meta text is capped at two lines, so long lists of flags end in an ellipsis.
                Text(
                    meta,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (task.isDraft) errorColor else onVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // Time of day
                Text(task.draft.schedule?.time ?: "", style = MaterialTheme.typography.titleMedium)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(HaaSpacing.xs),
                ) {
                    // Visibility toggle
                    IconButton(onClick = { onToggleVisible(!task.draft.visible) }) {
                        // The button sends the opposite of the current visibility. The card keeps
                        // no state of its own, so the icon only changes once the caller updates
                        // the task.
                        VisibilityGlyph(task)
                    }
                    // The new checked value goes straight to the callback. The switch moves only
                    // when task.draft.enabled changes upstream.
                    Switch(checked = task.draft.enabled, onCheckedChange = onToggleEnabled)
                }
            }
        }
    }
}

/** Pills that show or hide tasks and events. */
@Composable
fun ShowFilter(state: CreatorState, modifier: Modifier = Modifier) {
    // Each pill flips its CreatorState flag directly. TaskListScreen reads these flags to empty
    // the task groups or the event list.
    PillRow(modifier = modifier) {
        Pill("✅ Tâches", state.showTasks) { state.showTasks = !state.showTasks }
        Pill("🗓 Événements", state.showEvents) { state.showEvents = !state.showEvents }
    }
}

/**
 * Task board: the task list ([Screen.Tree]) with detail panels for the other
 * screens. A dirty editor asks before discarding (the [EditorGate]).
 */
@Composable
fun CreatorScreen(
    api: CreatorApi,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    onReconnect: (() -> Unit)? = null,
    unsent: UnsentKeeper? = null,
) {
    // The state is keyed on api, so a new api creates a fresh CreatorState. unsent is read only
    // when that happens.
    val state = remember(api) { CreatorState(api, unsent) }
    val screen = remember { mutableStateOf<Screen>(Screen.Tree) }
    // Captured once, so "today" does not move past midnight while the screen stays composed.
    val today = remember { LocalDate.now() }
    val day = remember { mutableStateOf(today) }
    val choosing = remember { mutableStateOf(false) } // chooser of the item to add
    val viewing = remember { mutableStateOf<PlanningEvent?>(null) } // read-only event detail
    // Shared with the task editor. Its request, when set, decides whether a pending navigation
    // runs.
    val gate = remember { EditorGate() }

    /** Switching the day while an editor is open asks before discarding. */
    val changeDay: (LocalDate) -> Unit = { target ->
        val apply = { day.value = target; screen.value = Screen.Tree }
        if (screen.value is Screen.Edit) {
            // While editing, changing the day also returns to the list. Both steps are handed to
            // the gate, or applied at once if the gate has no request.
            val request = gate.request
            if (request != null) request(apply) else apply()
        } else {
            // Outside the editor, only the day changes; a Compose panel, for example, stays open.
            day.value = target
        }
    }

    // One initial load for each CreatorState. Later loads come from the timer and the buttons in
    // TaskListScreen.
    LaunchedEffect(state) { state.refresh() }
    // Android back steps out of the detail panel before closing the creator; out of the editor, it
    // asks the gate first, as the other ways out do.
    BackHandler(enabled = screen.value != Screen.Tree) {
        val request = gate.request
        if (screen.value is Screen.Edit && request != null) request { screen.value = Screen.Tree }
        else screen.value = Screen.Tree
    }

    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            CreatorScreenBoxContent(state, screen, viewing, today, changeDay, onClose, onReconnect, day, choosing, api, gate)
        }
    }
}

/** The task list of one day: bar, error banner, unsent drafts, date strip, filter, cards and the create button. */
@Composable
internal fun TaskListScreen(
    state: CreatorState,
    selectedId: String?,
    today: LocalDate,
    day: LocalDate,
    onDay: (LocalDate) -> Unit,
    onClose: () -> Unit,
    onReconnect: (() -> Unit)?,
    onEdit: (CreatorTask) -> Unit,
    onCreate: () -> Unit,
    onEvent: (PlanningEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Suspend calls started from clicks run in this scope, which is cancelled when the list leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Polls every 15 seconds for as long as this list is composed. The loop restarts if state
    // changes, so the first poll comes 15 seconds after the initial load in CreatorScreen.
    LaunchedEffect(state) {
        while (true) {
            delay(AUTO_REFRESH_MS)
            // A poll is skipped while a load is already running.
            if (!state.loading) state.refresh()
        }
    }
    // Only the roots of the tree are listed; their children count as suites.
    val rows = remember(state.tasks) { buildTree(state.tasks).filter { it.depth == 0 } }
    // Counts only direct children by parentId. Two tasks with parentId "a" give a count of 2 for
    // "a"; a grandchild counts toward its own parent, not the root.
    val suiteCounts = remember(state.tasks) { state.tasks.mapNotNull { it.parentId }.groupingBy { it }.eachCount() }
    // The strip's days are rebuilt only when the chosen day changes.
    val days = remember(day) { calendarDays(day) }
    val picking = remember { mutableStateOf(false) }
    val dayRows = remember(rows, day) { rowsOn(rows, day) }
    // dayRows is kept even when tasks are hidden, so the empty message can tell "hidden by filter"
    // apart from "nothing planned".
    val shownRows = if (state.showTasks) dayRows else emptyList()
    // groupBy keeps the order in which labels first appear, so the sections follow the row order,
    // not the clock.
    val groups = remember(shownRows) { shownRows.groupBy { dayPartLabel(it.task.draft.schedule) } }
    // showEvents is part of the key so the events list empties or refills right after the pill is
    // toggled.
    val dayEvents = remember(state.planning, day, state.showEvents) {
        if (state.showEvents) state.planning.on(day) else emptyList()
    }

    Box(modifier) {
        Column(Modifier.fillMaxSize()) {
            CreatorBar("Tâches", null) {
                // Manual refresh is blocked while loading, the same rule the timer follows.
                IconButton(onClick = { scope.launch { state.refresh() } }, enabled = !state.loading) {
                    Icon(Icons.Filled.Refresh, contentDescription = "Rafraîchir")
                }
                IconButton(onClick = onClose) {
                    Icon(Icons.Filled.Close, contentDescription = "Fermer")
                }
            }
            // The retry action calls onReconnect only when the server is unreachable and a
            // callback was given; in every other case it refreshes.
            state.error?.let { message ->
                Banner(
                    "⚠ $message", isError = true,
                    modifier = Modifier.padding(horizontal = HaaSpacing.lg).padding(top = HaaSpacing.md),
                    actionLabel = "Réessayer",
                    onAction = {
                        if (state.unreachable && onReconnect != null) onReconnect() else scope.launch { state.refresh() }
                    },
                )
            }
            UnsentSection(state, modifier = Modifier.padding(horizontal = HaaSpacing.lg).padding(top = HaaSpacing.md))
            // Date strip + calendar-picker icon.
            Row(
                modifier = Modifier.padding(top = HaaSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A day gets a marker if a root task occurs on it, or if an event's date string
                // equals the day's ISO form, such as "2024-05-01".
                DateStrip(
                    days,
                    day,
                    { date ->
                        rows.any { occursOn(it.task, date) } || state.planning.any { it.date == date.toString() }
                    },
                    onDay,
                    modifier = Modifier.weight(1f),
                )
                CalendarButton(onClick = { picking.value = true })
            }
            ShowFilter(state, modifier = Modifier.padding(horizontal = HaaSpacing.lg, vertical = HaaSpacing.xs))
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(
                    start = HaaSpacing.lg,
                    top = HaaSpacing.md,
                    end = HaaSpacing.lg,
                    bottom = HaaSizes.fabClearance,
                ),
                verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
            ) {
                // The placeholder shows only on the first load. During later refreshes the
                // existing cards stay on screen.
                if (state.loading && rows.isEmpty()) {
                    item { Text("Chargement…", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
                // This message means nothing exists at all. The next branch handles an empty
                // selected day.
                if (!state.loading && state.error == null && rows.isEmpty() && state.planning.isEmpty()) {
                    item { Text("Aucune tâche pour le moment.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                } else if (!state.loading && state.error == null && shownRows.isEmpty() && dayEvents.isEmpty()) {
                    // With events hidden and no tasks that day, the "Rien de prévu" message still
                    // shows.
                    item {
                        Text(
                            if (dayRows.isNotEmpty() && !state.showTasks) "Tâches masquées par le filtre."
                            else "Rien de prévu le $day.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Events are listed before the task groups.
                eventItems(state, dayEvents, scope, onEvent)
                // Group keys are unique because groupBy yields each label once. Task ids must also
                // be unique, since duplicate keys in a LazyColumn cause a failure.
                groups.forEach { (label, tasks) ->
                    item(key = "group-$label") {
                        Text(
                            label,
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // The visibility and enabled toggles run in the scope, and the card updates
                    // once the state does.
                    items(tasks, key = { it.task.id }) { row ->
                        TaskRowCard(
                            row = row,
                            suites = suiteCounts[row.task.id] ?: 0,
                            selected = row.task.id == selectedId,
                            onClick = { onEdit(row.task) },
                            onToggleVisible = { visible -> scope.launch { state.setVisible(row.task, visible) } },
                            onToggleEnabled = { enabled -> scope.launch { state.setEnabled(row.task, enabled) } },
                        )
                    }
                }
            }
        }
        // The button floats over the list; the fabClearance bottom padding keeps the last card
        // from sitting under it.
        ExtendedFloatingActionButton(
            onClick = onCreate,
            modifier = Modifier.align(Alignment.BottomEnd).padding(HaaSpacing.lg),
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ) {
            Icon(Icons.Filled.Add, contentDescription = null)
            Text("Nouvelle tâche")
        }
        if (picking.value) {
            // This picker marks only days with root tasks, unlike the one in CreatorScreen, which
            // checks every task.
            MonthPickerDialog(
                day,
                today,
                { date -> rows.any { occursOn(it.task, date) } },
                { onDay(it); picking.value = false },
                { picking.value = false },
            )
        }
    }
}
