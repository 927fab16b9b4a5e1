/*
 * Wraps a sync of one calendar as a no-argument callback. Each call passes the scope, the shared
 * states and this calendar's id to agendasScreenAct, with a block that calls syncCalendar for that
 * id.
 */
package fr.alvoro.creator

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class AgendasScreenCalendarSync(
    private val calendar: BoxCalendar,
    private val api: CreatorApi,
    private val scope: CoroutineScope,
    private val busyId: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val calendars: MutableState<List<BoxCalendar>>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        agendasScreenAct(scope, busyId, api, loading, calendars, error, calendar.id) {
            api.syncCalendar(calendar.id)
        }
    }
}
