/*
 * Adapts one calendar's enable switch into a (Boolean) -> Unit callback. Each call passes the
 * scope, shared states and this calendar's id to agendasScreenAct, with a request that sets
 * enabled to the checked value.
 */
package fr.alvoro.creator

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class AgendasScreenCalendarToggle(
    private val calendar: BoxCalendar,
    private val api: CreatorApi,
    private val scope: CoroutineScope,
    private val busyId: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val calendars: MutableState<List<BoxCalendar>>,
    private val error: MutableState<String?>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        agendasScreenAct(scope, busyId, api, loading, calendars, error, calendar.id) {
            api.updateCalendar(calendar.id, enabled = checked)
        }
    }
}
