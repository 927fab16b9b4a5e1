/*
 * Shows one sensor as the box sees it and lets the user read its properties, send guided commands
 * or send raw JSON commands. SensorDetailScreen owns all state: a LaunchedEffect keyed on reload
 * connects lazily, caches the client in api and loads the detail. Every action then goes through
 * act, which runs the call, shows its message as notice and re-reads the detail. Commands first
 * wait in pending until the dialog confirms them, while reads run at once. PropertyRow picks a
 * control from commandControl, NumberCommand checks typed numbers and FreeCommand parses raw JSON,
 * and busy locks the controls while a call runs.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import fr.alvoro.core.HaaSpacing
import fr.alvoro.creator.BoxSensorDetail
import fr.alvoro.creator.CommandControl
import fr.alvoro.creator.CreatorApi
import fr.alvoro.creator.CreatorBar
import fr.alvoro.creator.ExposedProperty
import fr.alvoro.creator.Pill
import fr.alvoro.creator.PillRow
import fr.alvoro.creator.RawParse
import fr.alvoro.creator.binaryValue
import fr.alvoro.creator.canAsk
import fr.alvoro.creator.commandConfirmation
import fr.alvoro.creator.commandControl
import fr.alvoro.creator.creatorMessage
import fr.alvoro.creator.formatNumber
import fr.alvoro.creator.numericProblem
import fr.alvoro.creator.numericValue
import fr.alvoro.creator.parseRawCommand
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pauses between the follow-up re-reads in act, applied one after another: after the immediate
 * re-read comes one at about 1.5 s, then another about 4 s later (about 5.5 s after the first).
 */
private val READ_REFRESH_DELAYS_MS = listOf(1500L, 4000L)

/**
 * Builds a new formatter on each call, using the default locale with a medium date and a short
 * time.
 */
private fun formatDate(millis: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(millis))

/**
 * Detail view for one sensor: what the box reads from it, the last values received, the properties it exposes
 * and the commands they allow.
 *
 * After a read request the detail is re-read a few more times, since the sensor's answer arrives after a delay.
 */
@Composable
internal fun SensorDetailScreen(
    connect: suspend () -> CreatorApi,
    sensorId: String,
    onBack: () -> Unit,
    freeField: Boolean = false,
) {
    // Coroutines launched by act live in this scope, so they are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Cached client shared by the load effect and act. It stays null until the first successful
    // connect and is reset on a failed load, and act does nothing while it is null.
    var api by remember { mutableStateOf<CreatorApi?>(null) }
    var detail by remember { mutableStateOf<BoxSensorDetail?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Only a trigger: incrementing it restarts the LaunchedEffect keyed on it, which reconnects if
    // needed and reloads the detail.
    var reload by remember { mutableIntStateOf(0) }
    /** The command awaiting confirmation. */
    var pending by remember { mutableStateOf<Pending?>(null) }
    /** A command under way: disables the command controls and the refresh button. */
    var busy by remember { mutableStateOf(false) }

    // Runs one call against the cached client. The string the block returns becomes the notice,
    // then the detail is re-read so the values follow the change. With followUpReads the detail is
    // read again after each delay in READ_REFRESH_DELAYS_MS, to catch an answer that arrives
    // later. Any exception stops the sequence and turns into the error text.
    fun act(
        block: suspend (CreatorApi) -> String,
        followUpReads: Boolean = false,
    ) {
        val client = api ?: return
        scope.launch {
            busy = true
            // Only the error is cleared here. If the block throws, the previous notice stays on
            // screen next to the new error.
            error = null
            try {
                notice = block(client)
                detail = client.sensorDetail(sensorId)
                if (followUpReads) {
                    for (wait in READ_REFRESH_DELAYS_MS) {
                        delay(wait)
                        detail = client.sensorDetail(sensorId)
                    }
                }
            } catch (e: Exception) {
                error = creatorMessage(e)
            }
            busy = false
        }
    }

    /** Initial reading, and re-reading when [reload] changes. */
    LaunchedEffect(reload) {
        loading = true
        error = null
        try {
            // Connects only when no client is cached and stores the new one, so later reloads and
            // act reuse it.
            val client = api ?: connect().also { api = it }
            detail = client.sensorDetail(sensorId)
        } catch (e: Exception) {
            // Dropping the client makes the next reload connect again instead of reusing the one
            // that just failed.
            api = null
            error = creatorMessage(e)
        }
        loading = false
    }

    // The outer column keeps the bar fixed. The inner one takes the remaining height through
    // weight and scrolls on its own.
    Column(Modifier.fillMaxSize()) {
        CreatorBar(title = "🔎 Détail du capteur", onBack = onBack)
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(HaaSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.md),
        ) {
            error?.let { Text("❌ $it", color = MaterialTheme.colorScheme.error) }
            notice?.let { Text("✅ $it") }

            // The waiting text appears only when there is nothing to show yet. During a refresh
            // the previous detail stays visible.
            if (loading && detail == null) {
                Text("⏳ Lecture du capteur…")
            }
            val current = detail
            // No detail and no load in progress means the load failed, so a retry button is
            // offered below the error.
            if (current == null) {
                if (!loading) {
                    OutlinedButton(
                        onClick = {
                            reload++
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("↻ Réessayer") }
                }
            } else {
                DetailBody(current)

                Text("Propriétés de l'appareil", style = MaterialTheme.typography.titleMedium)
                if (current.exposes.isEmpty()) {
                    Text(
                        "Aucune propriété connue (appareil non décrit par Zigbee2MQTT).",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Each exposed property gets the first received value with the same property name,
                // or null if none was received.
                for (property in current.exposes) {
                    PropertyRow(
                        property = property,
                        currentValue = current.values.firstOrNull { it.property == property.property }?.value,
                        busy = busy,
                        onRead = {
                            act(
                                { client -> readSensorProperty(client, sensorId, property) },
                                followUpReads = true,
                            )
                        },
                        onCommand = { value, label ->
                            pending =
                                Pending(
                                    title = "Changer ce réglage ?",
                                    message = commandConfirmation(property, label),
                                    run = { client -> commandSensorProperty(client, sensorId, property, value) },
                                )
                        },
                    )
                }

                // The raw command editor is shown only when the caller sets freeField.
                if (freeField) {
                    FreeCommand(
                        busy = busy,
                        onSend = { command, payload ->
                            pending =
                                Pending(
                                    title = "Envoyer cette commande libre ?",
                                    message = "Elle part telle quelle au capteur (« $command ») : $payload\n\n" +
                                        "Elle est notée au journal du boîtier.",
                                    run = { client -> sendRawSensorCommand(client, sensorId, command, payload) },
                                )
                        },
                    )
                }

                // Disabled while loading or while a command runs, so a refresh cannot overlap
                // either one.
                OutlinedButton(onClick = { reload++ }, modifier = Modifier.fillMaxWidth(), enabled = !loading && !busy) {
                    Text("↻ Rafraîchir")
                }
            }
        }
    }

    /** Confirmation before the pending command is sent. */
    pending?.let { action ->
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = {
                TextButton(onClick = {
                    pending = null
                    act(action.run)
                }) { Text("Envoyer") }
            },
            dismissButton = { TextButton(onClick = { pending = null }) { Text("Annuler") } },
            title = { Text(action.title) },
            text = { Text(action.message) },
        )
    }
}

@Composable
private fun DetailBody(detail: BoxSensorDetail) {
    Text(detail.name, style = MaterialTheme.typography.titleLarge)
    // Vendor and model are joined by a space, skipping nulls. When both are null the joined text
    // is empty and the fallback label is shown.
    Text(listOfNotNull(detail.vendor, detail.model).joinToString(" ").ifEmpty { "Modèle inconnu" })
    detail.friendlyName?.let { Text("Nom Zigbee2MQTT : $it", style = MaterialTheme.typography.bodySmall) }
    Text("Identifiant : ${detail.id}", style = MaterialTheme.typography.bodySmall)

    Text("Ce que le boîtier en lit", style = MaterialTheme.typography.titleMedium)
    Text(
        detail.detectionRule
            ?: "Ce capteur n'est pas compris par le boîtier (ni présence ni contact) : il est ignoré.",
    )
    // Only "present" and "absent" are recognised. Any other state, null included, is shown as no
    // message received.
    val seen =
        when (detail.state) {
            "present" -> "🟢 détecté"
            "absent" -> "⚪ non détecté"
            else -> "❔ aucun message reçu depuis le démarrage du boîtier"
        }
    // Empty suffix when since is null. Otherwise it is the formatted time in parentheses.
    val since = detail.since?.let { " (dernière détection : ${formatDate(it)})" }.orEmpty()
    Text("État retenu : $seen$since")

    Text("Dernières valeurs reçues", style = MaterialTheme.typography.titleMedium)
    if (detail.values.isEmpty()) {
        Text("Aucun message depuis le démarrage du boîtier.", style = MaterialTheme.typography.bodySmall)
    }
    for (value in detail.values) {
        // Marks the value whose property the detection rule relies on.
        val used = if (value.property == detail.detectionProperty) "👉 " else ""
        Text("$used${value.property} = ${value.value}  ·  ${formatDate(value.at)}", style = MaterialTheme.typography.bodyMedium)
    }

    Text("Dernier message brut", style = MaterialTheme.typography.titleMedium)
    detail.lastMessageAt?.let { Text(formatDate(it), style = MaterialTheme.typography.bodySmall) }
    Text(
        text = detail.lastMessage ?: "Aucun message conservé.",
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * One property of the device with its current value and its command control: clickable values for a fixed list,
 * ON/OFF pills for a toggle, a numeric box for a number, or a note when no guided command exists. A read button
 * is offered when the property can be asked.
 */
@Composable
private fun PropertyRow(
    property: ExposedProperty,
    currentValue: String?,
    busy: Boolean,
    onRead: () -> Unit,
    onCommand: (value: Any, label: String) -> Unit,
) {
    // Joins the non-null parts with " · ", dropping an empty access list. For example, type
    // "enum", no unit, access r and w, and values low and high give "enum · r/w · low | high".
    val details =
        listOfNotNull(
            property.type,
            property.unit,
            property.access.takeIf { it.isNotEmpty() }?.joinToString("/"),
            property.values?.joinToString(" | "),
        ).joinToString(" · ")
    Column(verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    buildString {
                        append(property.property)
                        if (details.isNotEmpty()) append("  (").append(details).append(")")
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                property.description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                currentValue?.let {
                    Text(
                        text = "Valeur : $it",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The read button appears only for properties that can be asked, and it goes through
            // onRead, which is act with follow-up reads.
            if (property.canAsk) {
                OutlinedButton(onClick = onRead, enabled = !busy) { Text("Lire") }
            }
        }
        // A null control shows nothing at all, while None shows a note that no guided command
        // exists.
        when (val control = commandControl(property)) {
            null -> Unit

            is CommandControl.Choice ->
                PillRow {
                    // A choice is sent as its own string, used both as value and label. A pill is
                    // selected when it equals the current value text exactly.
                    for (choice in control.values) {
                        Pill(
                            label = choice,
                            selected = choice == currentValue,
                            onClick = { onCommand(choice, choice) },
                            enabled = !busy,
                        )
                    }
                }

            is CommandControl.Toggle ->
                PillRow {
                    // Selection compares the toggle's on/off strings with the current value text.
                    // The value sent goes through binaryValue, and the French word is only the
                    // label used in the confirmation.
                    Pill(
                        label = "Marche",
                        selected = control.on == currentValue,
                        onClick = { onCommand(binaryValue(control.on), "marche") },
                        enabled = !busy,
                    )
                    Pill(
                        label = "Arrêt",
                        selected = control.off == currentValue,
                        onClick = { onCommand(binaryValue(control.off), "arrêt") },
                        enabled = !busy,
                    )
                }

            is CommandControl.Number -> NumberCommand(property, control, currentValue, busy, onCommand)

            CommandControl.None ->
                Text(
                    text = "Pas de commande guidée pour ce réglage.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
        }
    }
}

@Composable
private fun NumberCommand(
    property: ExposedProperty,
    control: CommandControl.Number,
    currentValue: String?,
    busy: Boolean,
    onCommand: (value: Any, label: String) -> Unit,
) {
    // Keyed on the property name: the field resets when the row shows a different property. It
    // does not reset when currentValue changes after a re-read, so typed text survives refreshes.
    var text by remember(property.property) { mutableStateOf(currentValue.orEmpty()) }
    // Recomputed on every recomposition; null means the text is acceptable and enables OK.
    val problem = numericProblem(control, text)
    val low = control.min
    val high = control.max
    val unit = control.unit
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
        // A blank field is never drawn as an error, though OK still stays disabled whenever
        // problem is non-null.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.weight(1f),
            singleLine = true,
            isError = text.isNotBlank() && problem != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            label = {
                Text(
                    buildString {
                        append("Valeur")
                        unit?.let { append(" ($it)") }
                        // The range shows only when both bounds exist, as the checks write them,
                        // so 0.5 to 10.0 reads "de 0.5 à 10".
                        if (low != null && high != null) {
                            append(" de ${formatNumber(low)} à ${formatNumber(high)}")
                        }
                    },
                )
            },
            supportingText = if (text.isNotBlank() && problem != null) {
                { Text(problem) }
            } else {
                null
            },
        )
        // Sends the converted number as the value and the trimmed text as the label shown in the
        // confirmation dialog.
        Button(
            onClick = { onCommand(numericValue(text), text.trim()) },
            enabled = !busy && problem == null,
        ) { Text("OK") }
    }
}

/**
 * A free-form command typed as raw JSON, sent as is to the sensor with the chosen action (set or get).
 * Parsed locally to validate it before sending.
 */
@Composable
private fun FreeCommand(
    busy: Boolean,
    onSend: (command: String, payload: String) -> Unit,
) {
    // Text and chosen action persist across recompositions, and the action starts as "set".
    var text by remember { mutableStateOf("") }
    var action by remember { mutableStateOf("set") }
    // Blank text is not parsed: it is neither flagged as invalid nor sendable.
    val parsed = if (text.isBlank()) null else parseRawCommand(text)

    Text("Commande libre (installateur)", style = MaterialTheme.typography.titleMedium)
    Text(
        text = "Un objet JSON envoyé tel quel à ce capteur, notée au journal. " +
            "Exemple : {\"sensitivity\":\"high\"}",
        style = MaterialTheme.typography.bodySmall,
    )
    PillRow {
        // The selected string, "set" or "get", is passed unchanged as the command to onSend.
        Pill(label = "set (régler)", selected = action == "set", onClick = { action = "set" })
        Pill(label = "get (demander)", selected = action == "get", onClick = { action = "get" })
    }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        modifier = Modifier.fillMaxWidth(),
        minLines = 2,
        isError = parsed is RawParse.Invalid,
        supportingText = if (parsed is RawParse.Invalid) {
            { Text(parsed.message) }
        } else {
            null
        },
        label = { Text("Objet JSON") },
    )
    // The cast holds because the button is enabled only when parsed is Valid, and the click lambda
    // captures that same parsed value. The payload is sent as its string form.
    Button(
        onClick = {
            val valid = parsed as RawParse.Valid
            onSend(action, valid.payload.toString())
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy && parsed is RawParse.Valid,
    ) { Text("Envoyer") }
}
