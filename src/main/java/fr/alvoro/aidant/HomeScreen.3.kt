/*
 * Draws, in Compose, the home-screen card for an alert nobody answered: a title in the error
 * colour with the alert's label, an optional detail line, a fixed notice and a row of actions that
 * the caller handles through callbacks.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.PendingAlert
import fr.alvoro.creator.HaaCard

// Card shown when a pending alert got no answer on the tablet, with its call and seen actions.
@Composable
private fun PendingAlertCard(alert: PendingAlert, onSeen: () -> Unit, onCall: (() -> Unit)?) {
    val scheme = MaterialTheme.colorScheme
    HaaCard(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(HaaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
        ) {
            // trim() drops the trailing space when the label is empty, so "tablette " plus an
            // empty label becomes "tablette".
            Text(
                text = "🚨 Pas de réponse sur la tablette ${alert.label}".trim(),
                style = MaterialTheme.typography.titleMedium,
                color = scheme.error,
            )
            // A detail that is empty or only spaces adds no Text, so the column's spacing leaves
            // no blank gap.
            if (alert.detail.isNotBlank()) {
                Text(alert.detail, style = MaterialTheme.typography.bodyMedium)
            }
            Text(
                "Alerte envoyée aux aidants, personne n'a décroché.",
                style = MaterialTheme.typography.bodySmall,
                color = scheme.onSurfaceVariant,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
                // Passing null for onCall hides the call button, leaving the seen button as the
                // only action.
                if (onCall != null) {
                    Button(onClick = onCall) { otherIcon("call", size = 20); Text("Appeler") }
                }
                OutlinedButton(onClick = onSeen) { otherIcon("check", size = 20); Text("Vu, je m'en occupe") }
            }
        }
    }
}
