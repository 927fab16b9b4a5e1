/*
 * Shows one camera as a card row: its name, its room's name when one matches, and who is already
 * watching it, beside a button that picks it for viewing. Pressing the button writes the camera
 * into the shared watching state, so whatever observes that state reacts.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.alvoro.creator.BoxCamera
import fr.alvoro.creator.BoxRoom
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import fr.alvoro.creator.BoxCameraConfig

/**
 * The camera is fixed for each instance, while rooms and watching are mutable states shared with
 * the caller.
 */
internal class CamerasSectionCardContent(
    private val camera: BoxCamera,
    private val rooms: MutableState<List<BoxRoom>>,
    private val watching: MutableState<BoxCamera?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // weight(1f) gives the text column the width left after the button, which keeps its
            // natural size.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(camera.name, style = MaterialTheme.typography.titleMedium)
                // With an empty list or no matching roomId, no room line appears; with duplicate
                // ids the first match wins.
                rooms.value.firstOrNull { it.id == camera.roomId }?.let {
                    Text(it.name, fontSize = 12.sp)
                }
                // Présence : quelqu'un regarde déjà cette caméra.
                camera.busyBy?.let {
                    Text("👁 $it la regarde", fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
                }
            }
            // Bouton grisé si la caméra est occupée (busyBy).
            Button(
                onClick = {
                    watching.value = camera
                },
                enabled = camera.busyBy == null,
            ) { Text("Regarder") }
        }
    }
}

/*
 * Renders one camera as a card showing its name, address, whether credentials are stored and how
 * many extra helpers may access it, followed by a row of action buttons. None of the buttons acts
 * on the camera directly. Each one only writes this config into one of three caller-owned state
 * holders (editing, sharing or removing), and the caller reacts to that state.
 */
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
