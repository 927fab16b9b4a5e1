/*
 * Replays one screen-content call from stored arguments. The three stored change masks go back
 * exactly as captured, and only the composer and the newest change value come from the caller. The
 * lambda can therefore be invoked again and again with the same inputs.
 */
package fr.alvoro.creator

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import java.time.LocalDate

// Recomposition callback: runs the screen content again with the captured arguments.
@Suppress("UNUSED_PARAMETER", "FunctionName")
internal class CreatorScreenContentLambda(
    val state: CreatorState,
    val selectedId: String?,
    val today: LocalDate,
    val day: LocalDate,
    val onDayChange: (LocalDate) -> Unit,
    val onClose: () -> Unit,
    val onReconnect: () -> Unit,
    val onEdit: (CreatorTask) -> Unit,
    val onStartChoosing: () -> Unit,
    val onOpenEvent: (PlanningEvent) -> Unit,
    val modifier: Modifier,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int
) : Function2<Composer, Int, Unit> {
  /**
   * Only composer and changed vary between calls, and every other value was fixed when this object
   * was built.
   */
  override operator fun invoke(composer: Composer, changed: Int) {
      CreatorScreenContent(state, selectedId, today, day, onDayChange, onClose, onReconnect, onEdit, onStartChoosing, onOpenEvent, modifier, changed1, changed2, changed3, composer, changed)
  }
}
