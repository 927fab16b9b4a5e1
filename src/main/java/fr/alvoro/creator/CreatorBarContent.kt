/*
 * Shows a refresh button and a close button in a row; refresh runs in the caller's coroutine scope
 * and is disabled while state.loading is true.
 */
package fr.alvoro.creator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.launch

@Composable
private fun RowScope.CreatorBarContent(
    scope: kotlinx.coroutines.CoroutineScope,
    state: CreatorState,
    onClose: () -> Unit,
) {
    // The click handler is remembered per scope and state, so recomposition keeps the same lambda
    // instead of making a new one.
    IconButton(
        onClick = remember(scope, state) { { scope.launch { state.refresh() } } },
        enabled = !state.loading,
    ) { Icon(Icons.Default.Refresh, contentDescription = "Rafraîchir") }
    IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "Fermer") }
}
