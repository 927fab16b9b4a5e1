/*
 * Callback that passes its calendar and the deleting state to agendasScreenSetDeleting.
 */
package fr.alvoro.creator

import androidx.compose.runtime.MutableState

private class AgendasScreenDeleteRequest(
    private val calendar: BoxCalendar,
    private val deleting: MutableState<BoxCalendar?>
) : () -> Unit {
    override fun invoke() {
        agendasScreenSetDeleting(deleting, calendar)
    }
}
