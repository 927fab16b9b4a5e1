/*
 * Shows a dialog for adding or editing one camera, and keeps every field in remembered Compose
 * state. That state is seeded once from the camera being edited, while the credential fields
 * always start empty. When a discovery function is supplied, a button runs it through search, and
 * each camera found becomes a button that passes the chosen entry, readStreams and field setters
 * to pick, so the results flow back into the same state. Saving builds a CameraForm from the
 * current fields and checks it with problem. It calls onSave only when no message comes back;
 * otherwise the message appears in red and the dialog stays open.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.alvoro.creator.BoxCameraConfig
import fr.alvoro.creator.BoxRoom
import fr.alvoro.creator.CameraForm
import fr.alvoro.creator.DiscoveredCamera
import fr.alvoro.creator.OnvifStreams
import fr.alvoro.creator.problem

/** Le formulaire d'une caméra : nom, pièce, flux RTSP et identifiants, avec une recherche ONVIF
 *  sur le réseau quand [discover] est fourni. */
@Composable
private fun CameraFormDialog(
    title: String,
    initial: BoxCameraConfig?,
    rooms: List<BoxRoom>,
    showPasswordReminder: Boolean,
    discover: (suspend () -> List<DiscoveredCamera>)?,
    readStreams: (suspend (address: String, username: String?, password: String?) -> OnvifStreams),
    onDismiss: () -> Unit,
    onSave: (CameraForm) -> Unit,
) {
    // Coroutines started by search and pick run in this scope, which Compose cancels when the
    // dialog leaves composition, so a slow network call does not outlive the dialog.
    val scope = rememberCoroutineScope()
    // Ce qu'on a trouvé sur le réseau, et l'avancement de la recherche.
    var found by remember { mutableStateOf<List<DiscoveredCamera>?>(null) }
    // True while a search is running; it disables the search button and selects that button's
    // label.
    var searching by remember { mutableStateOf(false) }
    // Because remember has no key, these values are read from initial only on first composition,
    // and a different initial passed while the dialog is open does not reset them.
    var name by remember { mutableStateOf(initial?.name ?: "") }
    // Example: editing a camera whose roomId is "salon" keeps "salon"; a new camera with rooms
    // [cuisine, salon] preselects cuisine; with no rooms it falls back to "" and no radio button
    // is checked.
    var roomId by remember { mutableStateOf(initial?.roomId ?: rooms.firstOrNull()?.id ?: "") }
    var main by remember { mutableStateOf(initial?.address ?: "") }
    var sub by remember { mutableStateOf(initial?.addressSub ?: "") }
    // Credentials always start empty, even when editing, and nothing from initial is written into
    // them, so stored values are never shown.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Can only be changed through the checkbox below, which appears only for an edited camera that
    // already has credentials; its value goes to buildCameraForm.
    var clearCredentials by remember { mutableStateOf(false) }
    // Holds the last message set by search, pick or save validation, and stays visible until one
    // of them replaces it.
    var problem by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                // The caller decides whether this factory-password warning appears at the top of
                // the form.
                if (showPasswordReminder) {
                    Text(
                        "🔐 Pense à changer le mot de passe par défaut de la caméra " +
                            "(admin / admin, 12345…) avant de l'ajouter : une caméra gardée avec " +
                            "son mot de passe d'usine peut être regardée par n'importe qui sur le " +
                            "réseau.",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                    )
                }

                // La recherche sur le réseau n'est proposée que si on sait la faire.
                if (discover != null) {
                    // Being disabled while searching keeps a second tap from starting another
                    // search; search gets setters for searching, problem and found rather than the
                    // state itself.
                    OutlinedButton(
                        enabled = !searching,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            search(discover, scope, { searching = it }, { problem = it }, { found = it })
                        },
                        content = searchButtonLabel(searching),
                    )

                    // null means no search has completed yet, so nothing is drawn; an empty list
                    // means a search ran and found nothing.
                    found?.let { list ->
                        if (list.isEmpty()) {
                            Text("Aucune caméra ONVIF trouvée : saisis l'adresse à la main.", fontSize = 12.sp)
                        }
                        // Each entry hands pick the chosen camera, readStreams and setters for the
                        // credentials, name, both stream fields and the found list, so one tap can
                        // fill the form and change the list.
                        list.forEach { camera ->
                            TextButton(
                                onClick = {
                                    pick(
                                        readStreams, scope, { problem = it }, { username = it },
                                        { password = it }, { name = it }, { main = it }, { sub = it },
                                        { found = it }, camera,
                                    )
                                },
                                content = cameraButtonLabel(camera),
                            )
                        }
                        // Shown only when at least one camera is listed; the credential fields it
                        // refers to are rendered further down the column.
                        if (list.isNotEmpty()) {
                            Text(
                                "Saisis l'identifiant et le mot de passe plus bas avant de choisir, " +
                                    "si la caméra en demande.",
                                fontSize = 12.sp,
                            )
                        }
                    }
                }

                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Nom affiché") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )

                Text("Pièce", style = MaterialTheme.typography.titleSmall)
                // One radio button per room, checked by comparing ids, so a roomId that matches no
                // room leaves all of them unchecked.
                rooms.forEach { room ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = roomId == room.id, onClick = { roomId = room.id })
                        // Rooms with a non-null tabletId get a pager marker after their name.
                        Text(room.name + if (room.tabletId != null) "  📟" else "")
                    }
                }

                OutlinedTextField(
                    value = main,
                    onValueChange = { main = it },
                    label = { Text("Flux de qualité (RTSP)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = sub,
                    onValueChange = { sub = it },
                    label = { Text("Flux d'aperçu, plus léger (RTSP, facultatif)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )

                // The label comes from an extension called on initial, which may be null for a new
                // camera.
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    label = initial.addressLabel(),
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // PasswordVisualTransformation only masks what is displayed; the state still holds
                // the typed text as is.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = initial.passwordLabel(),
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                // The null check lets the compiler smart-cast initial, so hasCredentials is read
                // only when editing.
                if (initial != null && initial.hasCredentials) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = clearCredentials,
                            onCheckedChange = { clearCredentials = it },
                        )
                        Text("Effacer l'identifiant et le mot de passe", fontSize = 13.sp)
                    }
                }
                Text(
                    "Les identifiants restent chiffrés sur le boîtier et ne sont plus jamais " +
                        "affichés. L'adresse doit être celle d'un appareil de la maison.",
                    fontSize = 12.sp,
                )
                // When Enregistrer is pressed, a CameraForm is built from initial and the current
                // fields; if problem(form) returns a message, it is stored here and the click
                // handler returns before onSave.
                problem?.let {
                    Text("⚠ $it", color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val form = buildCameraForm(
                        initial, name, roomId, main, sub, clearCredentials, username, password,
                    )
                    problem(form)?.let { problem = it; return@Button }
                    onSave(form)
                },
                content = { Text("Enregistrer") },
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = { Text("Annuler") })
        },
    )
}
