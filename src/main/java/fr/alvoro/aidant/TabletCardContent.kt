/*
 * Renders one tablet card: bold label and status text on the left, a remove button on the right.
 * The button only records the tablet in the shared toRemove state; acting on it is left to whoever
 * observes that state.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class TabletCardContent(
    private val tablet: TabletEntry,
    private val toRemove: MutableState<TabletEntry?>,
) {

    @Composable
    fun ColumnScope.TabletCardContent() {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the text column take all the width the button leaves.
            Column(Modifier.weight(1f)) {
                Text(tablet.label, fontWeight = FontWeight.Bold)
                Text(
                    when (tablet.online) {
                        true -> "en ligne"
                        false -> "hors ligne"
                        // Null arises when the tablet's status check failed.
                        null -> "état inconnu"
                    },
                    fontSize = 13.sp,
                )
            }
            OutlinedButton(onClick = { toRemove.value = tablet }) { Text("retirer") }
        }
    }
}
