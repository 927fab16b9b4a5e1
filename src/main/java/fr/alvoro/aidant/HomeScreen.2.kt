/*
 * Renders one box outage as a card, formatting its epoch-millisecond timestamps as short local
 * clock times through a formatter shared by the body text and the start line.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import fr.alvoro.core.BoxOutage
import fr.alvoro.core.BoxOutageText
import fr.alvoro.core.HaaSpacing
import fr.alvoro.creator.HaaCard
import java.text.DateFormat
import java.util.Date

// Card showing a box outage's title, its description and, while it is unresolved,
// the time it started.
@Composable
private fun BoxOutageCard(outage: BoxOutage) {
    val scheme = MaterialTheme.colorScheme
    // Remembered so the same formatter is reused across recompositions; SHORT gives the default
    // locale's brief time style.
    val fmt = remember { DateFormat.getTimeInstance(DateFormat.SHORT) }
    // Any timestamp the text builder hands over is treated as epoch milliseconds and formatted
    // with the shared formatter.
    val text = BoxOutageText.text(outage) { fmt.format(Date(it)) }
    HaaCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(HaaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs),
        ) {
            Text(
                text = BoxOutageText.title(outage.resolved),
                style = MaterialTheme.typography.titleMedium,
                color = if (outage.resolved) scheme.primary else scheme.error,
            )
            Text(text = text, style = MaterialTheme.typography.bodyMedium)
            // Resolved outages skip the start time.
            if (!outage.resolved) {
                Text(
                    "Depuis ${fmt.format(Date(outage.startedAt))}",
                    style = MaterialTheme.typography.bodySmall,
                    color = scheme.onSurfaceVariant,
                )
            }
        }
    }
}
