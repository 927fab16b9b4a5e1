/*
 * Draws the creator's task list side. Picking a task sets screen to edit it, and the add action
 * sets choosing, so the other panes react through that shared state.
 */
package fr.alvoro.creator

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import java.time.LocalDate

@Suppress("UNUSED_PARAMETER", "FunctionName")
internal class CreatorListPane(
    private val state: CreatorState,
    private val selectedId: String?,
    private val today: LocalDate?,
    private val changeDay: (LocalDate) -> Unit,
    private val onClose: () -> Unit,
    private val onReconnect: () -> Unit,
    private val openEvent: (PlanningEvent) -> Unit,
    private val day: MutableState<LocalDate>,
    private val screen: MutableState<Screen>,
    private val choosing: MutableState<Boolean>
) : @Composable
Function1<Modifier, Unit> {
  @Composable
  override operator fun invoke(listModifier: Modifier) {
    // The !! makes a null today throw as soon as the list composes. A picked task opens with no
    // parent id.
    TaskListScreen(state, selectedId, today!!, day.value, changeDay, onClose, onReconnect, { task -> screen.value = Screen.Edit(EditTarget(task, null)) }, { choosing.value = true }, openEvent, listModifier)
  }
}
