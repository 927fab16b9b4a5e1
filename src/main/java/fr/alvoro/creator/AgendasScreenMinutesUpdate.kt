/*
 * Callback that changes one calendar's minutes value, run through agendasScreenAct with the shared
 * states and the calendar id.
 */
package fr.alvoro.creator

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class AgendasScreenMinutesUpdate(
    private val calendar: BoxCalendar,
    private val api: CreatorApi,
    private val scope: CoroutineScope,
    private val busyId: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val calendars: MutableState<List<BoxCalendar>>,
    private val error: MutableState<String?>
) : (Int?) -> Unit {
    override fun invoke(minutes: Int?) {
        agendasScreenAct(scope, busyId, api, loading, calendars, error, calendar.id) {
            // Null means no explicit value, so the request asks for the default instead. For
            // example, null sends useDefaultMinutes = true, while 15 sends minutes = 15.
            if (minutes == null) {
                api.updateCalendar(calendar.id, useDefaultMinutes = true)
            } else {
                api.updateCalendar(calendar.id, minutes = minutes)
            }
        }
    }
}
