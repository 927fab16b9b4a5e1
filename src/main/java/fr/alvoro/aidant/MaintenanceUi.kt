package fr.alvoro.aidant

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.alvoro.core.ActiveMaintenance
import fr.alvoro.core.BlockedInstaller
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.MaintenanceRequestItem
import fr.alvoro.creator.HaaCard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private fun hourOf(millis: Long): String = SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(millis))

private fun who(name: String): String = name.ifBlank { "Un installateur" }

/**
 * Dialogue pour accorder ou refuser une demande de maintenance d'un installateur.
 */
@Composable
fun MaintenanceRequestDialog(
    request: MaintenanceRequestItem,
    onGrant: (suspendEscalation: Boolean) -> Unit,
    onRefuse: (blockTechnician: Boolean) -> Unit,
) {
    // Choix de suspendre l'escalade des appels, remis à zéro pour chaque demande.
    var pauseEscalation by remember(request.id) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = {},
        title = {  },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
                Text(who(request.installerName) + " demande l'accès à ta maison pour 4 h.")
                if (request.reason.isNotBlank()) { Text("Motif : " + request.reason) }
                Text("Pendant ce temps, les aidants ne peuvent plus modifier les tâches ni les réglages. Tu peux terminer la maintenance quand tu veux.",
                    style = MaterialTheme.typography.bodySmall)
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { pauseEscalation = !pauseEscalation },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = pauseEscalation, onCheckedChange = { pauseEscalation = it })
                    Text("Suspendre l'escalade des appels pendant la maintenance",
                        style = MaterialTheme.typography.bodyMedium)
                }
                TextButton(onClick = { onRefuse(true) }) {  }
            }
        },
        confirmButton = { Button(onClick = { onGrant(pauseEscalation) }) {  } },
        dismissButton = { TextButton(onClick = { onRefuse(false) }) {  } },
    )
}

@Composable
fun MaintenanceBanner(active: ActiveMaintenance, onEnd: (() -> Unit)?) {
    HaaCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(HaaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs),
        ) {
            Text("🛠 Maintenance en cours", style = MaterialTheme.typography.titleMedium)
            Text(who(active.installerName) + " a accès à la maison jusqu'à " + hourOf(active.expiresAt) + ".",
                style = MaterialTheme.typography.bodyMedium)
            Text(
                if (active.suspendEscalation)
                    "Modifications gelées, escalade des appels suspendue."
                else
                    "Modifications gelées pour les aidants ; les rappels et l'escalade continuent.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (onEnd != null) {
                OutlinedButton(onClick = onEnd) {  }
            }
        }
    }
}

/**
 * Liste des installateurs bloqués, chacun avec un bouton pour lever le blocage.
 */
@Composable
fun BlockedInstallersCard(
    blocked: List<BlockedInstaller>,
    onUnblock: (BlockedInstaller) -> Unit,
) {
    HaaCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(HaaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs),
        ) {
            Text("🚫 Maintenance bloquée", style = MaterialTheme.typography.titleMedium)
            blocked.forEach { installer ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(who(installer.installerName), style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f))
                    OutlinedButton(onClick = { onUnblock(installer) }) {  }
                }
            }
        }
    }
}
