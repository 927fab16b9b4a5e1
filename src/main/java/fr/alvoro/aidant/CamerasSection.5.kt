/*
 * Shows a dialog for choosing which other aidants may see one box camera. It copies the camera's
 * current access set into local state, adds or removes aidant ids as checkboxes change, and passes
 * the final set to onSave only when the confirm button is pressed. Dismissing or cancelling drops
 * the edits.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import fr.alvoro.core.AidantInfo
import fr.alvoro.creator.BoxCameraConfig

@Composable
private fun CameraAccessDialog(
    config: BoxCameraConfig,
    aidants: List<AidantInfo>,
    onDismiss: () -> Unit,
    onSave: (Set<String>) -> Unit
) {
    // Edits go to this local copy, so config.access itself is never changed here.
    val chosen = remember { mutableStateOf(config.access) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onSave(chosen.value) }) { Text("Enregistrer") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
        title = { Text("Qui voit « ${config.name} » ?") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // With no aidants, only this message and the footnote below appear.
                if (aidants.isEmpty()) Text("Aucun autre aidant.")
                aidants.forEach { aidant ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = aidant.id in chosen.value,
                            onCheckedChange = { on ->
                                chosen.value = if (on) chosen.value + aidant.id else chosen.value - aidant.id
                            }
                        )
                        Text(aidant.displayName)
                    }
                }
                // This note is only informational; the dialog does not check that right.
                Text(
                    "Un aidant sans le droit « Voir les caméras » ne verra rien, même coché.",
                    fontSize = 12.sp
                )
            }
        }
    )
}
