/*
 * Draws a refresh icon button in a row. A click launches the block built by refreshCalendarsBlock
 * in the given scope, using the API and the shared loading, calendars and error states.
 */
package fr.alvoro.creator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun RowScope.AgendasScreenRefreshButton(
    scope: CoroutineScope,
    api: CreatorApi,
    loading: MutableState<Boolean>,
    calendars: MutableState<List<BoxCalendar>>,
    error: MutableState<String?>
) {
    // The button is enabled only while agendasScreenLoading returns false for the loading state.
    // The icon has no content description.
    IconButton(onClick = {
        scope.launch(block = refreshCalendarsBlock(api, loading, calendars, error))
    }, enabled = !agendasScreenLoading(loading), content = { Icon(Icons.Default.Refresh, contentDescription = null) })
}
