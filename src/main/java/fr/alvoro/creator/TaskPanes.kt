/*
 * The task list's other pieces: the left pane of the wide layout (the day's list, or the whole
 * task tree while a task is being edited), the row of a sensor action, and the content call that
 * CreatorScreenContentLambda replays.
 */
package fr.alvoro.creator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import fr.alvoro.core.HaaSpacing
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Left pane of the wide layout: the day's list, or, while [showTree], every task with its
 * follow-ups nested under it; [onBack] returns to the day's list.
 */
@Composable
internal fun TaskTreePane(
    state: CreatorState,
    selectedId: String?,
    showTree: Boolean,
    onBack: () -> Unit,
    today: LocalDate,
    day: LocalDate,
    onDay: (LocalDate) -> Unit,
    onEdit: (CreatorTask) -> Unit,
    onCreate: () -> Unit,
    onEvent: (PlanningEvent) -> Unit,
    onClose: () -> Unit,
    onReconnect: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Outside tree mode the pane is the day's list itself, and the tree state below is never
    // remembered.
    if (!showTree) {
        TaskListScreen(state, selectedId, today, day, onDay, onClose, onReconnect, onEdit, onCreate, onEvent, modifier)
        return
    }
    val scope = rememberCoroutineScope()
    // Rebuilt only when state.tasks changes; each row carries the depth used for indenting.
    val rows = remember(state.tasks) { buildTree(state.tasks) }
    // Counts direct follow-ups per parent id; tasks without a parent are dropped by mapNotNull,
    // e.g. parentIds a, a, b give a to 2 and b to 1.
    val suiteCounts = remember(state.tasks) { state.tasks.mapNotNull { it.parentId }.groupingBy { it }.eachCount() }
    Column(modifier) {
        CreatorBar("Toutes les tâches", onBack = onBack)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(HaaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
        ) {
            items(rows, key = { it.task.id }) { row ->
                Box(Modifier.padding(start = HaaSpacing.lg * row.depth)) {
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
}

/**
 * A sensor action of the list: its rule, its sensor's last signal and its follow-ups, with the
 * tablet-visibility button ([onScheduled]) and the enabled switch.
 */
@Composable
fun TaskRow(
    row: TreeRow,
    suiteCount: Int,
    sensors: List<BoxSensor>,
    now: Long,
    onOpen: () -> Unit,
    onScheduled: (Boolean) -> Unit,
    onEnabled: (Boolean) -> Unit,
) {
    val task = row.task
    val kindColors = colors(task.draft.content.kind)
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    HaaCard(Modifier.fillMaxWidth(), kindColors.accent, onClick = onOpen) {
        Row(
            Modifier.padding(HaaSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HaaSpacing.md),
        ) {
            KindBadge(kindColors, glyph(task.draft.content.kind))
            Column(Modifier.weight(1f)) {
                Text(task.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(scheduleSummary(task.draft.schedule), style = MaterialTheme.typography.bodySmall, color = muted)
                (task.draft.schedule as? Schedule.Sensor)?.let { rule ->
                    val sensor = sensors.firstOrNull { it.id == rule.sensor.sensorId }
                    Text(sensorInfoLine(rule, sensor, now), style = MaterialTheme.typography.bodySmall, color = muted)
                }
                if (suiteCount > 0) {
                    // Shown only when the task has follow-ups, with "suite" singular for exactly
                    // one.
                    Text(if (suiteCount == 1) "1 suite" else "$suiteCount suites",
                        style = MaterialTheme.typography.bodySmall, color = muted)
                }
            }
            // Asks for the opposite of the current visibility; the switch beside it passes its new
            // value directly.
            IconButton(onClick = { onScheduled(!task.draft.visible) }) { VisibilityGlyph(task) }
            Switch(checked = task.draft.enabled, onCheckedChange = onEnabled)
        }
    }
}

/** Runs the day's task list in the given composer, for [CreatorScreenContentLambda]. */
@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
internal fun CreatorScreenContent(
    state: CreatorState,
    selectedId: String?,
    today: LocalDate,
    day: LocalDate,
    onDayChange: (LocalDate) -> Unit,
    onClose: () -> Unit,
    onReconnect: () -> Unit,
    onEdit: (CreatorTask) -> Unit,
    onStartChoosing: () -> Unit,
    onOpenEvent: (PlanningEvent) -> Unit,
    modifier: Modifier,
    changed1: Int,
    changed2: Int,
    changed3: Int,
    composer: Composer,
    changed: Int,
) {
    // The list is wrapped in a composable lambda, then invoked as a (Composer, Int) -> Unit with
    // the composer and changed flags passed in; changed1, changed2 and changed3 are not read.
    val content: @Composable () -> Unit = {
        TaskListScreen(state, selectedId, today, day, onDayChange, onClose, onReconnect, onEdit, onStartChoosing, onOpenEvent, modifier)
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}
