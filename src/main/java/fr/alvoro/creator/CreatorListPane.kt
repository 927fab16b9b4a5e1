/*
 * Draws the creator's task list side. Picking a task sets screen to edit it, and the add action
 * sets choosing, so the other panes react through that shared state.
 */
package fr.alvoro.creator

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import java.time.LocalDate

@Composable
internal fun CreatorScreenListContent(
    state: CreatorState,
    selectedId: String?,
    today: LocalDate?,
    changeDay: (LocalDate) -> Unit,
    onClose: () -> Unit,
    onReconnect: (() -> Unit)?,
    openEvent: (PlanningEvent) -> Unit,
    day: MutableState<LocalDate>,
    screen: MutableState<Screen>,
    choosing: MutableState<Boolean>,
    listModifier: Modifier,
) {
    // The !! makes a null today throw as soon as the list composes. A picked task opens with no
    // parent id.
    TaskListScreen(state, selectedId, today!!, day.value, changeDay, onClose, onReconnect, { task -> screen.value = Screen.Edit(EditTarget(task, null)) }, { choosing.value = true }, openEvent, listModifier)
}
