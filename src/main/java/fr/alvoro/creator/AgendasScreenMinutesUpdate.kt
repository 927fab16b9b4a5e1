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
            // Null (an empty field) removes the reminder. For example, null sends
            // noReminder = true, while 15 sends reminderMinutes = 15.
            if (minutes == null) {
                api.updateCalendar(calendar.id, noReminder = true)
            } else {
                api.updateCalendar(calendar.id, reminderMinutes = minutes)
            }
        }
    }
}
