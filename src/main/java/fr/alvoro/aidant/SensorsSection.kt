/*
 * The "Mes capteurs" section of the settings: the box's sensors grouped by room (groupByRoom),
 * each with its state, battery and origin, and the edits SensorsModel allows (name, room and use,
 * switching off, removing a Zigbee sensor), the rooms to add, and the pairing window with its
 * countdown. Tapping a sensor opens SensorDetailScreen in place of the list. Every change goes to
 * the box, then the list is read again.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import fr.alvoro.core.HaaSpacing
import fr.alvoro.creator.BoxRoom
import fr.alvoro.creator.BoxSensor
import fr.alvoro.creator.BoxSensors
import fr.alvoro.creator.ChoiceRows
import fr.alvoro.creator.CreatorApi
import fr.alvoro.creator.HaaCard
import fr.alvoro.creator.SectionLabel
import fr.alvoro.creator.SwitchRow
import fr.alvoro.creator.creatorMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** While the pairing window is open, the list is read again this often to show new sensors. */
private const val PAIRING_REFRESH_S = 5

/** Ce qu'on renomme : un capteur, ou une pièce à créer (sensor null). */
private class Naming(val sensor: BoxSensor?)

/**
 * Composes the sensors section of the settings. A changing reload counter drives the box read, and
 * act sends each change and then bumps that counter. The pairing loop moves now on every tick and
 * also bumps it. The box client is built once on demand and dropped after a failed read. When
 * detailId is set, SensorDetailScreen replaces the whole list. Only one of the rename, place or
 * remove dialogs is open at a time, chosen by whichever of naming, placing or removing is
 * non-null.
 */
@Composable
fun SensorsSection(session: AidantSession, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * Box client shared by the read, by act and by the detail screen; set back to null when a read
     * fails, so the next connect builds a new one.
     */
    var api by remember { mutableStateOf<CreatorApi?>(null) }
    var data by remember { mutableStateOf<BoxSensors?>(null) }
    var rooms by remember { mutableStateOf<List<BoxRoom>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    /**
     * Only a counter: each increment restarts the read below, cancelling a read still in flight.
     */
    var reload by remember { mutableIntStateOf(0) }
    /**
     * Clock for the pairing countdown; it only advances while the pairing loop runs, so outside
     * pairing it can be stale, which is harmless because the window is then closed.
     */
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    /**
     * Saveable, so the open detail survives recreation; the other dialog states are plain remember
     * and close with it.
     */
    var detailId by rememberSaveable { mutableStateOf<String?>(null) }
    var naming by remember { mutableStateOf<Naming?>(null) }
    var placing by remember { mutableStateOf<BoxSensor?>(null) }
    var removing by remember { mutableStateOf<BoxSensor?>(null) }

    /**
     * Reuses the cached client, or builds one with boxApi and keeps it for later calls.
     */
    suspend fun connect(): CreatorApi = api ?: boxApi(context, session).also { api = it }

    // Runs one call against the box, then reads the list again; a failure shows on the page.
    fun act(block: suspend CreatorApi.() -> Unit) {
        // Launched in the composition scope, so a call still running is cancelled when the section
        // leaves the screen.
        scope.launch {
            try {
                connect().block()
                // Incremented only after success, so a failed call triggers no read and its error
                // stays on screen until a later read succeeds.
                reload++
            } catch (e: Exception) {
                error = creatorMessage(e)
            }
        }
    }

    /**
     * Runs on first composition and again after each reload increment. It reads sensors first,
     * then rooms.
     */
    LaunchedEffect(reload) {
        try {
            val client = connect()
            data = client.sensors()
            // If this call fails, data already holds the new sensors while rooms keeps its
            // previous list.
            rooms = client.rooms()
            error = null
        } catch (e: Exception) {
            // Dropping the client makes the Réessayer button reconnect from scratch.
            api = null
            error = creatorMessage(e)
        }
    }

    // The countdown ticks each second while pairing is open, and the list follows new sensors.
    val pairing = data?.pairing
    /**
     * Keyed on the pairing value: when a read brings a different one, the loop restarts with ticks
     * back at 0.
     */
    LaunchedEffect(pairing) {
        var ticks = 0
        // Uses the captured pairing, so the loop ends only when a read brings a closed window and
        // the effect restarts.
        while (pairing?.open == true) {
            delay(1000)
            now = System.currentTimeMillis()
            // Reloads on every fifth tick (5 s, 10 s, …) to show new sensors, and once more when
            // the countdown reaches 0, so the box's closed state replaces the expired one.
            if (++ticks % PAIRING_REFRESH_S == 0 || pairingSecondsLeft(true, pairing.until, now) == 0) reload++
        }
    }

    /**
     * Returning here composes neither the list nor the dialogs; leaving the detail reloads the
     * list to show what was changed there.
     */
    detailId?.let { id ->
        SensorDetailScreen(connect = { connect() }, sensorId = id, onBack = { detailId = null; reload++ }, freeField = true)
        return
    }

    SectionPage("📡 Mes capteurs", onBack) {
        error?.let { Text("⚠ $it", color = MaterialTheme.colorScheme.error) }
        val current = data
        if (current == null) {
            // Shown only when nothing has loaded yet: a failure offers a retry, otherwise the read
            // is still running.
            if (error == null) Text("Chargement…") else OutlinedButton(onClick = { reload++ }) { Text("Réessayer") }
            return@SectionPage
        }

        // For example, with until 30 s ahead of now, left is 30 and the stop button shows; at 0
        // the start button returns.
        val left = pairingSecondsLeft(current.pairing.open, current.pairing.until, now)
        // A bridge that does not answer wins over an open window: neither start nor stop is
        // offered.
        if (!current.pairing.bridgeOnline) {
            Text("⚠ La passerelle des capteurs ne répond pas : l'ajout est impossible pour l'instant.")
        } else if (left > 0) {
            Text("🔗 Ajout ouvert encore $left s : mets le capteur en mode appairage.")
            OutlinedButton(onClick = { act { stopPairing() } }, modifier = Modifier.fillMaxWidth()) { Text("Arrêter l'ajout") }
        } else {
            Button(onClick = { act { startPairing() } }, modifier = Modifier.fillMaxWidth()) { Text("Ajouter un capteur") }
        }

        for (group in groupByRoom(rooms, current.sensors)) {
            // Sensors without a known room are grouped under À rattacher; the label also shows the
            // group's count.
            SectionLabel(group.room?.name ?: "À rattacher", group.sensors.size.toString())
            for (sensor in group.sensors) {
                HaaCard(Modifier.fillMaxWidth(), onClick = { detailId = sensor.id }) {
                    Column(Modifier.padding(HaaSpacing.md), verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs)) {
                        Text(sensor.name, style = MaterialTheme.typography.titleMedium)
                        Text(listOfNotNull(stateLabel(sensor), batteryLabel(sensor)).joinToString("  ·  "))
                        Text(
                            listOfNotNull(kindLabel(sensor.kind), sourceLabel(sensor)).joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The switch reflects sensor.enabled, so it flips only after the box
                        // accepts the change and the list is read again.
                        SwitchRow("Actif", sensor.enabled) { on -> act { updateSensor(sensor.id, enabled = on) } }
                        Row(horizontalArrangement = Arrangement.spacedBy(HaaSpacing.xs)) {
                            TextButton(onClick = { naming = Naming(sensor) }) { Text("Renommer") }
                            TextButton(onClick = { placing = sensor }) { Text("Pièce") }
                            if (canRemove(sensor)) TextButton(onClick = { removing = sensor }) { Text("Retirer") }
                        }
                    }
                }
            }
        }
        // A Naming without a sensor means a new room, which reuses the name dialog.
        OutlinedButton(onClick = { naming = Naming(null) }, modifier = Modifier.fillMaxWidth()) { Text("Ajouter une pièce") }
    }

    naming?.let { target ->
        NameProblemDialog(
            title = if (target.sensor == null) "Nouvelle pièce" else "Renommer « ${target.sensor.name} »",
            initial = target.sensor?.name.orEmpty(),
            what = if (target.sensor == null) "Nom de la pièce" else "Nom du capteur",
            onDismiss = { naming = null },
        ) { name ->
            naming = null
            // The target decides the call: a room is created with the name, or the sensor is
            // renamed.
            act { if (target.sensor == null) createRoom(name) else updateSensor(target.sensor.id, name = name) }
        }
    }
    placing?.let { sensor ->
        PlaceDialog(sensor, rooms, onDismiss = { placing = null }) { roomId, kind ->
            placing = null
            // Choosing Aucune sends a null room with detach true, so the sensor leaves its room.
            act { updateSensor(sensor.id, kind = kind, roomId = roomId, detach = roomId == null) }
        }
    }
    /**
     * Removal needs this confirmation; a sensor that is removed must be paired again.
     */
    removing?.let { sensor ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text("Retirer « ${sensor.name} » ?") },
            text = { Text("Le boîtier l'oublie ; il faudra l'appairer de nouveau pour le retrouver.") },
            confirmButton = {
                TextButton(onClick = {
                    removing = null
                    act { removeSensor(sensor.id) }
                }) { Text("Retirer") }
            },
            dismissButton = { TextButton(onClick = { removing = null }) { Text("Annuler") } },
        )
    }
}

/** Un nom donné à la main, vérifié par sensorNameProblem avant d'être envoyé. */
@Composable
private fun NameProblemDialog(
    title: String,
    initial: String,
    what: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Not keyed, so the typed text lasts as long as the dialog; each new opening starts again from
    // initial.
    var name by remember { mutableStateOf(initial) }
    var problem by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
                OutlinedTextField(name, { name = it }, label = { Text(what) }, singleLine = true)
                // The last refusal from sensorNameProblem stays shown until the next tap on
                // Enregistrer; only a name that passes is sent, trimmed.
                problem?.let { Text("⚠ $it", color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                problem = sensorNameProblem(name, what)
                if (problem == null) onConfirm(name.trim())
            }) { Text("Enregistrer") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}

/** La pièce du capteur (ou aucune) et, sauf pour la caméra de la tablette, son usage. */
@Composable
private fun PlaceDialog(
    sensor: BoxSensor,
    rooms: List<BoxRoom>,
    onDismiss: () -> Unit,
    onConfirm: (roomId: String?, kind: String?) -> Unit,
) {
    // Starts on the sensor's room only if that room is still listed; otherwise Aucune is selected.
    var roomId by remember { mutableStateOf(sensor.roomId?.takeIf { id -> rooms.any { it.id == id } }) }
    // A sensor with no use yet starts on room.
    var kind by remember { mutableStateOf(sensor.kind ?: "room") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(sensor.name) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("Pièce", style = MaterialTheme.typography.titleSmall)
                // Aucune is the null entry, placed before the box's rooms.
                ChoiceRows(listOf<Pair<String?, String>>(null to "Aucune") + rooms.map { it.id to it.name }, roomId) { roomId = it }
                // When the use cannot change, the choice is hidden and confirm sends a null kind.
                if (canChangeKind(sensor)) {
                    Text("Usage", style = MaterialTheme.typography.titleSmall)
                    ChoiceRows(listOf("room", "action").map { it to kindLabel(it) }, kind) { kind = it }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(roomId, if (canChangeKind(sensor)) kind else null) }) { Text("Enregistrer") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}
