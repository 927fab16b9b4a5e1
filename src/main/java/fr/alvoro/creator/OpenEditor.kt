/*
 * Points the shared editing state at the row's task, replacing any previous target.
 */
package fr.alvoro.creator

import androidx.compose.runtime.MutableState

/** Ouvre l'éditeur sur la tâche de la ligne. */
private fun openEditor(row: TreeRow, editing: MutableState<EditTarget>) {
    editing.value = EditTarget(row.task, null, true)
}
