/*
 * Passes the row's task id and the wanted enabled flag to toggle under the "enabled" key.
 */
package fr.alvoro.creator

import kotlinx.coroutines.CoroutineScope

/** Bascule activé/désactivé pour la tâche de la ligne. */
private fun setTaskEnabled(scope: CoroutineScope, state: CreatorState, row: TreeRow, enabled: Boolean) {
    toggle(scope, state, row.task.id, "enabled", enabled)
}
