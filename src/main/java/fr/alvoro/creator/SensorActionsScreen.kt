/*
 * Shows the sensor-linked tasks held by a CreatorState and replaces the whole surface with a
 * TaskEditor whenever an edit target is set. A polling loop reloads the tasks, fetches the box's
 * sensors and updates a shared clock every SENSOR_SCREEN_REFRESH_MS. The list shows only root
 * tasks, each with a count of its direct children. Flag switches on a row go through toggle, which
 * writes the flag and then reloads. The editing variable is the only switch between list and
 * editor, and clearing it returns to the list.
 */
package fr.alvoro.creator

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.alvoro.core.HaaSizes
import fr.alvoro.core.HaaSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Polling period for tasks, sensors and the display clock: 15 000 ms, i.e. 15 seconds.
 */
private const val SENSOR_SCREEN_REFRESH_MS = 15_000L

/**
 * Écran « 📡 Action par capteur » : liste des tâches liées à un capteur,
 * avec l'éditeur de tâches intégré.
 */
@Composable
fun SensorActionsScreen(
    api: CreatorApi,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    onReconnect: (() -> Unit)? = null,
    /** Suivi des tâches non envoyées, transmis à [CreatorState]. */
    unsent: UnsentKeeper? = null,
) {
    // Keyed on api only. A new api builds a fresh CreatorState, which also restarts the polling
    // effect keyed on it. A changed unsent keeper alone does not rebuild the state.
    val state = remember(api) { CreatorState(api, unsent) }
    val scope = rememberCoroutineScope()
    // null shows the list. Any non-null target opens the editor for that target.
    var editing by remember { mutableStateOf<EditTarget?>(null) }
    // Capteurs de la box, rafraîchis périodiquement.
    var sensors by remember { mutableStateOf<List<BoxSensor>>(emptyList()) }
    // Horloge d'affichage, mise à jour à chaque rafraîchissement.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }

    // État partagé entre les sessions d'édition.
    val gate = remember { EditorGate() }

    // The first pass runs at once, then every 15 s. The loop is cancelled when the screen leaves
    // composition and restarted whenever state is replaced.
    LaunchedEffect(state) {
        while (true) {
            // Skips reloading tasks while a load is already running, so loads never overlap.
            // Sensors and the clock are still updated on that pass.
            if (!state.loading) state.refresh()
            // En cas d'échec, conserve la liste précédente.
            sensors = runCatching { api.sensors().sensors }.getOrDefault(sensors)
            now = System.currentTimeMillis()
            delay(SENSOR_SCREEN_REFRESH_MS)
        }
    }

    // Retour : ferme l'éditeur s'il est ouvert, après l'accord de la garde.
    BackHandler(editing != null) {
        val request = gate.request
        if (request != null) request { editing = null } else editing = null
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // Copied to a local val so the null check smart-casts, which a delegated var does not
        // allow.
        val target = editing
        if (target != null) {
            // Opening another task, a newer version of the same task, or a new child under another
            // parent gives a new key. This discards the editor's remembered state. A new top-level
            // task has all three parts null.
            key(target.existing?.id, target.existing?.version, target.parentId) {
                // onOpenTask and onNewChild replace the target, so the key above resets the
                // editor. onOpenTask reopens the given task with sensor mode derived from it.
                // onNewChild opens a blank task under the given parent.
                TaskEditor(
                    api = api,
                    state = state,
                    target = target,
                    onDone = { editing = null },
                    onSave = { },
                    // Tâche ouverte depuis l'éditeur : mode capteur selon la tâche.
                    onOpenTask = { task ->
                        editing = EditTarget(task, null, task.isSensorAction)
                    },
                    onNewChild = { parent -> editing = EditTarget(null, parent) },
                    gate = gate,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        } else {
            // Keeps depth-0 rows only, so child tasks never appear as rows of their own and are
            // only counted below.
            val treeRows = remember(state.sensorTasks) {
                buildTree(state.sensorTasks).filter { it.depth == 0 } // racines uniquement
            }
            // Counts direct children per parent id; tasks without a parent are dropped by
            // mapNotNull. For example, parents A, A, B give {A=2, B=1}.
            val suiteCounts = remember(state.sensorTasks) {
                state.sensorTasks.mapNotNull { it.parentId }
                    .groupingBy { it }.eachCount()
            }
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // onClose is null here because closing is offered as an action icon. The
                    // refresh icon reloads even if a polling load is in progress.
                    CreatorBar(
                        title = "📡 Action par capteur",
                        onClose = null,
                        actions = {
                            IconButton(onClick = { scope.launch { state.refresh() } }) {
                                Icon(Icons.Default.Refresh, contentDescription = "Rafraîchir")
                            }
                            IconButton(onClick = onClose) {
                                Icon(Icons.Default.Close, contentDescription = "Fermer")
                            }
                        },
                    )

                    // Shown only while state.error is set. Retry reconnects when the box is
                    // unreachable and a callback exists, and otherwise just reloads.
                    state.error?.let { msg ->
                        Banner(
                            message = "⚠ $msg",
                            isError = true,
                            modifier = Modifier.padding(horizontal = HaaSpacing.lg).padding(top = HaaSpacing.md),
                            actionLabel = "Réessayer",
                            onAction = {
                                if (state.unreachable && onReconnect != null) onReconnect()
                                else scope.launch { state.refresh() }
                            },
                        )
                    }

                    // Tâches non envoyées.
                    UnsentSection(state, modifier = Modifier.padding(horizontal = HaaSpacing.lg).padding(top = HaaSpacing.md))

                    // weight(1f) gives the list the height left under the bar, the banner and the
                    // unsent section.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        // Marge basse : dégagement du FAB.
                        contentPadding = PaddingValues(start = HaaSpacing.lg, top = HaaSpacing.md, end = HaaSpacing.lg, bottom = HaaSizes.fabClearance),
                        verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
                    ) {
                        // The spinner shows only when nothing is listed yet. During a later reload
                        // the previous rows stay visible.
                        if (state.loading && treeRows.isEmpty()) {
                            item { LoadingCenter("Chargement...") }
                        }
                        // Requires no error, so a failed load shows the banner instead of wrongly
                        // saying the list is empty.
                        if (!state.loading && state.error == null && treeRows.isEmpty()) {
                            item { EmptyHint("Aucune action par capteur. Tape « + » pour en ajouter une.") }
                        }
                        // Keyed by task id so rows keep their identity across reloads; root ids
                        // must therefore be unique.
                        items(treeRows.size, key = { treeRows[it].task.id }) { index ->
                            val row = treeRows[index]
                            // Roots without children get a count of 0. Opening a row sets sensor
                            // mode from the task itself.
                            TaskRow(
                                row = row,
                                suiteCount = suiteCounts[row.task.id] ?: 0,
                                sensors = sensors,
                                now = now,
                                onOpen = { editing = EditTarget(row.task, null, row.task.isSensorAction) },
                                onScheduled = { scheduled -> toggle(scope, state, row.task.id, "is_periodic", scheduled) },
                                onEnabled = { enabled -> toggle(scope, state, row.task.id, "enabled", enabled) },
                            )
                        }
                    }
                }

                // Overlaid at the bottom end of the Box. The list's bottom padding keeps the last
                // row clear of it.
                ExtendedFloatingActionButton(
                    // Nouvelle tâche, mode capteur activé d'office.
                    onClick = { editing = EditTarget(null, null, true) },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(HaaSpacing.lg),
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ) {
                    Icon(Icons.Default.Add, contentDescription = "Nouvelle action par capteur")
                    Spacer(Modifier.width(HaaSpacing.sm))
                    Text("Action")
                }
            }
        }
    }
}
