/*
 * Renders one camera as a card showing its name, address, whether credentials are stored and how
 * many extra helpers may access it, followed by a row of action buttons. None of the buttons acts
 * on the camera directly. Each one only writes this config into one of three caller-owned state
 * holders (editing, sharing or removing), and the caller reacts to that state.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.alvoro.creator.BoxCameraConfig

/**
 * As a ColumnScope extension, this can only be called from inside a column, so the card stacks
 * with its siblings.
 */
@Composable
internal fun ColumnScope.CamerasSectionCardContent(
    config: BoxCameraConfig,
    canShare: Boolean,
    editing: MutableState<BoxCameraConfig?>,
    sharing: MutableState<BoxCameraConfig?>,
    removing: MutableState<BoxCameraConfig?>,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(config.name, style = MaterialTheme.typography.titleMedium)
        Text(config.address, fontSize = 12.sp)
        Text(
            if (config.hasCredentials) "🔑 Identifiants enregistrés" else "Sans identifiants",
            fontSize = 12.sp,
        )
        // The count is access.size as-is, so two entries read "2 aidant(s)"; the wording states
        // the principal helper comes on top.
        Text(
            "👥 ${config.access.size} aidant(s) autorisé(s) en plus de l'aidant principal",
            fontSize = 12.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { editing.value = config }) { Text("Modifier") }
            // Sharing is only offered when the caller is allowed to share this camera
            if (canShare) {
                OutlinedButton(onClick = { sharing.value = config }) { Text("Partager") }
            }
            // Removal only records the target in removing and deletes nothing here.
            TextButton(onClick = { removing.value = config }) {
                Text("Supprimer", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
