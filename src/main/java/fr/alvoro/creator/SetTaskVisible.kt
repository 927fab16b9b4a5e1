/*
 * Passes the row's task id and the wanted visibility to toggle under the "visible" key.
 */
package fr.alvoro.creator

import kotlinx.coroutines.CoroutineScope

/** Bascule la visibilité de la tâche de la ligne. */
private fun setTaskVisible(scope: CoroutineScope, state: CreatorState, row: TreeRow, visible: Boolean) {
    toggle(scope, state, row.task.id, "visible", visible)
}
