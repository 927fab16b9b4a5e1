/*
 * Draws the installer's screens, one per InstallStep, from the model's InstallerUi. Every button
 * calls one of the model's actions; the busy state, the progress text, the error and the info text
 * show above the step's content. The sensor screens and the journals load what they show through
 * the model's suspending readers (boxApi, houseJournalPage, techJournalPage).
 */
package fr.alvoro.installer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.alvoro.core.DiagnosticView
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.InvitationMessage
import fr.alvoro.core.JournalEntry
import fr.alvoro.core.JournalPage
import fr.alvoro.core.WifiNetworkInfo
import fr.alvoro.core.WifiState
import fr.alvoro.core.formatDay
import fr.alvoro.core.formatDayTime
import fr.alvoro.core.journalDetails
import fr.alvoro.core.journalLabel
import fr.alvoro.creator.BoxSensorDetail
import fr.alvoro.creator.BoxSensors
import kotlinx.coroutines.launch

/** Les écrans de l'installateur : une étape de [InstallStep] à la fois. */
@Composable
fun InstallerApp(model: InstallerViewModel, onScanLabel: () -> Unit, onOpenApp: () -> Unit) {
    // One InstallerUi snapshot drives the whole screen, so every field read below comes from the
    // same state. Collection pauses while the lifecycle is below STARTED and resumes with the
    // latest value.
    val ui by model.ui.collectAsStateWithLifecycle()
    // Back leaves the sub-screens through the model's own close actions.
    BackHandler(ui.step in BACK_STEPS) {
        // The handler is enabled only for the steps in BACK_STEPS, so the else branch is reached
        // only for WIFI_CHANGE. It passes onOpenApp along, just as the "Fermer" button of
        // WifiChangeStep does. On any other step, back falls through to the default handling.
        when (ui.step) {
            InstallStep.SENSORS -> model.closeSensors()
            InstallStep.SENSOR_DETAIL -> model.closeSensorDetail()
            InstallStep.HOUSE_JOURNAL -> model.closeHouseJournal()
            InstallStep.TECH_JOURNAL -> model.closeTechJournal()
            else -> model.closeWifiChange(onOpenApp)
        }
    }
    // Paints the theme background under the whole screen, whatever the current step draws.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The order of the modifiers matters. The system-bar and keyboard insets are applied
        // before verticalScroll, so the scrolling area stays clear of both. The padding comes
        // after verticalScroll, so it is part of the scrolled content and scrolls away with it.
        Column(
            Modifier.fillMaxSize().systemBarsPadding().imePadding()
                .verticalScroll(rememberScrollState()).padding(HaaSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
        ) {
            // The headline comes from title(), so it changes with the step even when the step's
            // content is still loading.
            Text(title(ui.step), style = MaterialTheme.typography.headlineSmall)
            // The same ui.busy flag disables most action buttons below. While a request runs, the
            // bar shows and those buttons cannot start a second one.
            if (ui.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The progress text, the error and the info are drawn in this fixed order, above the
            // step's content. Each one is drawn only when it is non-null, so any combination of
            // them can appear at once.
            ui.message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            ui.info?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            // Exactly one composable is drawn per step. Each step composable owns its own input
            // fields, so the fields typed on one step are not carried over to the next.
            when (ui.step) {
                InstallStep.LOGIN -> LoginStep(ui, model)
                InstallStep.LOGIN_CODE -> LoginCodeStep(ui, model)
                InstallStep.TOTP_SETUP -> TotpSetupStep(ui, model)
                InstallStep.PASSWORD -> PasswordStep(ui, model)
                InstallStep.MENU -> MenuStep(ui, model)
                InstallStep.CODES -> CodesStep(ui, model)
                InstallStep.LABEL -> LabelStep(ui, model, onScanLabel)
                InstallStep.WIFI -> WifiStep(ui, model)
                InstallStep.HOUSE -> HouseStep(ui, model)
                InstallStep.DONE -> DoneStep(ui, model, onOpenApp)
                InstallStep.MAINTENANCE -> MaintenanceStep(ui, model, onScanLabel)
                // Takes no InstallerUi: the sensor list is fetched inside the step itself through
                // model.boxApi().
                InstallStep.SENSORS -> SensorsStep(model)
                InstallStep.SENSOR_DETAIL -> SensorDetailStep(ui, model)
                // On the blocked step, the only way out is to hand over to the main app.
                InstallStep.BLOCKED -> Button(onClick = onOpenApp) { Text("Ouvrir l'application") }
                InstallStep.WIFI_CHANGE -> WifiChangeStep(ui, model, onOpenApp)
                // Both journals share one paging screen. Only the page loader and the close action
                // differ, passed as references to the model's functions.
                InstallStep.HOUSE_JOURNAL -> JournalStep(model::houseJournalPage, model::closeHouseJournal)
                InstallStep.TECH_JOURNAL -> JournalStep(model::techJournalPage, model::closeTechJournal)
            }
        }
    }
}

/**
 * The sub-screens where the system back gesture is taken over by the model's close actions. Every
 * other step keeps the default back behaviour.
 */
private val BACK_STEPS = setOf(
    InstallStep.SENSORS, InstallStep.SENSOR_DETAIL, InstallStep.HOUSE_JOURNAL,
    InstallStep.TECH_JOURNAL, InstallStep.WIFI_CHANGE,
)

/**
 * Because this is a when expression over InstallStep without an else branch, a new step value
 * cannot compile until it is given a title here.
 */
private fun title(step: InstallStep): String = when (step) {
    InstallStep.LOGIN -> "Connexion installateur"
    InstallStep.LOGIN_CODE -> "Code de double authentification"
    InstallStep.TOTP_SETUP -> "Double authentification"
    InstallStep.PASSWORD -> "Mot de passe"
    InstallStep.MENU -> "Installateur"
    InstallStep.CODES -> "Installations en attente"
    InstallStep.LABEL -> "Étiquette du boîtier"
    InstallStep.WIFI -> "Wi-Fi du boîtier"
    InstallStep.HOUSE -> "Maison"
    InstallStep.DONE -> "Installation terminée"
    InstallStep.MAINTENANCE -> "Maintenance"
    InstallStep.SENSORS -> "Capteurs du boîtier"
    InstallStep.SENSOR_DETAIL -> "Capteur"
    InstallStep.BLOCKED -> "Installation impossible"
    InstallStep.WIFI_CHANGE -> "Changer de Wi-Fi"
    InstallStep.HOUSE_JOURNAL -> "Journal de la maison"
    InstallStep.TECH_JOURNAL -> "Journal technique"
}

/**
 * Always a single-line, full-width field. When secret is true, the text is masked with
 * PasswordVisualTransformation, but onChange still receives the plain text.
 */
@Composable
private fun Field(label: String, value: String, secret: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

@Composable
private fun LoginStep(ui: InstallerUi, model: InstallerViewModel) {
    // rememberSaveable reads ui.serverUrl and ui.login only when the field is first composed.
    // Later changes in the model do not overwrite what the user typed, and the typed values
    // survive a configuration change.
    var server by rememberSaveable { mutableStateOf(ui.serverUrl) }
    var login by rememberSaveable { mutableStateOf(ui.login) }
    // The password always starts empty; it is never prefilled from the model.
    var password by rememberSaveable { mutableStateOf("") }
    Field("Adresse du serveur", server) { server = it }
    Field("Identifiant", login) { login = it }
    Field("Mot de passe", password, secret = true) { password = it }
    // The three values are passed to the model exactly as typed; nothing is trimmed or checked
    // here.
    Button(onClick = { model.login(server, login, password) }, enabled = !ui.busy) { Text("Se connecter") }
}

@Composable
private fun LoginCodeStep(ui: InstallerUi, model: InstallerViewModel) {
    // The code is passed as typed. The six-digit rule stated in the prompt is not enforced by this
    // field.
    var code by rememberSaveable { mutableStateOf("") }
    Text("Saisis le code à 6 chiffres de ton application d'authentification.")
    Field("Code", code) { code = it }
    Button(onClick = { model.submitLoginCode(code) }, enabled = !ui.busy) { Text("Valider") }
    // Cancelling the second factor goes through logout, so the model decides which step comes
    // next.
    TextButton(onClick = model::logout) { Text("Annuler") }
}

@Composable
private fun TotpSetupStep(ui: InstallerUi, model: InstallerViewModel) {
    var code by rememberSaveable { mutableStateOf("") }
    // Without a pending setup, only the "Nouveau secret" and logout buttons show. startTotp is
    // expected to fill totpSetup so that the secret and the code field appear.
    ui.totpSetup?.let { setup ->
        Text("Ajoute ce compte dans ton application d'authentification avec ce secret :")
        // The secret and the otpauth URL sit in selection containers so they can be copied into
        // another app.
        SelectionContainer { Text(setup.secret, style = MaterialTheme.typography.titleMedium) }
        SelectionContainer { Text(setup.otpauthUrl, style = MaterialTheme.typography.bodySmall) }
        Field("Code affiché par l'application", code) { code = it }
        Button(onClick = { model.confirmTotp(code) }, enabled = !ui.busy) { Text("Activer") }
    }
    // Can be tapped again to ask for another secret. Whatever the model then puts into totpSetup
    // replaces what is shown.
    OutlinedButton(onClick = model::startTotp, enabled = !ui.busy) { Text("Nouveau secret") }
    TextButton(onClick = model::logout) { Text("Se déconnecter") }
}

@Composable
private fun PasswordStep(ui: InstallerUi, model: InstallerViewModel) {
    var old by rememberSaveable { mutableStateOf("") }
    var new by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    // When the password change is forced, this hint shows and the "Menu" exit below is hidden, so
    // only a change or a logout leaves the step.
    if (ui.passwordForced) Text("Choisis ton propre mot de passe avant de continuer.")
    Field("Mot de passe actuel", old, secret = true) { old = it }
    Field("Nouveau mot de passe", new, secret = true) { new = it }
    Field("Confirmation", confirm, secret = true) { confirm = it }
    // All three values go to the model. Whether the new password and its confirmation match is not
    // checked in this screen.
    Button(onClick = { model.changePassword(old, new, confirm) }, enabled = !ui.busy) { Text("Changer le mot de passe") }
    if (!ui.passwordForced) TextButton(onClick = model::goMenu) { Text("Menu") }
    TextButton(onClick = model::logout) { Text("Se déconnecter") }
}

@Composable
private fun MenuStep(ui: InstallerUi, model: InstallerViewModel) {
    // The account line is skipped when the name is blank.
    if (ui.accountName.isNotBlank()) Text("Connecté : ${ui.accountName}")
    // The menu's navigation buttons are not tied to ui.busy; they stay enabled while a request
    // runs.
    Button(onClick = model::openInstall, Modifier.fillMaxWidth()) { Text("Installer un boîtier") }
    OutlinedButton(onClick = model::openCodes, Modifier.fillMaxWidth()) { Text("Installations en attente") }
    OutlinedButton(onClick = model::openMaintenance, Modifier.fillMaxWidth()) { Text("Maintenance d'un boîtier") }
    OutlinedButton(onClick = model::openPassword, Modifier.fillMaxWidth()) { Text("Changer mon mot de passe") }
    TextButton(onClick = model::logout) { Text("Se déconnecter") }
}

@Composable
private fun CodesStep(ui: InstallerUi, model: InstallerViewModel) {
    // After a renewal, the new code is shown once, above the list, as the full invitation text
    // built by InvitationMessage, ready to be selected and copied.
    ui.renewed?.let { r ->
        Card(Modifier.fillMaxWidth()) {
            SelectionContainer(Modifier.padding(HaaSpacing.md)) {
                Text(InvitationMessage.build(r.code, r.expiresAt, r.householdName))
            }
        }
    }
    // The empty-list text is shown only when nothing is loading. This way, "no pending
    // installation" does not flash while the list is being fetched.
    if (ui.invitations.isEmpty() && !ui.busy) Text("Aucune installation en attente.")
    for (inv in ui.invitations) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(HaaSpacing.md), verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs)) {
                Text(inv.householdName, style = MaterialTheme.typography.titleMedium)
                Text("Créée le ${formatDay(inv.createdAt)}")
                // The expired flag from the invitation picks the line: either "code expiré", or
                // the expiry date and time.
                Text(if (inv.expired) "Code expiré" else "Code valable jusqu'au ${formatDayTime(inv.expiresAt)}")
                Row(horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
                    // Renewal and cancellation act on one invitation each, and both are disabled
                    // while any request runs.
                    OutlinedButton(onClick = { model.renewCodeFor(inv) }, enabled = !ui.busy) { Text("Nouveau code") }
                    TextButton(onClick = { model.cancelInstallation(inv) }, enabled = !ui.busy) { Text("Annuler l'installation") }
                }
            }
        }
    }
    OutlinedButton(onClick = model::refreshCodes, enabled = !ui.busy) { Text("Actualiser") }
    TextButton(onClick = model::goMenu) { Text("Menu") }
}

/** Identifiant et code de secours, saisis à la main quand le QR ne peut pas être lu. */
@Composable
private fun ManualLabel(labelId: String, secret: String, onLabelId: (String) -> Unit, onSecret: (String) -> Unit) {
    // Both fields are controlled by the caller. LabelStep and MaintenanceStep each keep their own
    // copies of the identifier and the code.
    Field("Identifiant de l'étiquette", labelId, onChange = onLabelId)
    Field("Code de secours", secret, onChange = onSecret)
}

@Composable
private fun LabelStep(ui: InstallerUi, model: InstallerViewModel, onScanLabel: () -> Unit) {
    // The manual identifier and code are local to this step. They are sent together with
    // ui.scanned, whatever the scanner produced.
    var labelId by rememberSaveable { mutableStateOf("") }
    var secret by rememberSaveable { mutableStateOf("") }
    // The hint switches once a scan has filled ui.scanned. Example: after a scan, it reads
    // "Étiquette lue : appaire le boîtier."
    Text(
        if (ui.scanned.isNotBlank()) "Étiquette lue : appaire le boîtier."
        else "Scanne le QR de l'étiquette du boîtier, ou saisis son identifiant et son code de secours."
    )
    // Scanning is delegated to the host through onScanLabel. Its result comes back through the
    // model as ui.scanned.
    OutlinedButton(onClick = onScanLabel, enabled = !ui.busy) { Text("Scanner l'étiquette") }
    ManualLabel(labelId, secret, { labelId = it }, { secret = it })
    // All three sources go to the model, which decides between the scanned value and the manual
    // fields.
    Button(onClick = { model.submitLabel(ui.scanned, labelId, secret) }, enabled = !ui.busy) { Text("Appairer le boîtier") }
    // Same label data as the pairing button, but with withoutBluetooth = true for a box that is
    // already on the network.
    OutlinedButton(onClick = { model.submitLabel(ui.scanned, labelId, secret, withoutBluetooth = true) }, enabled = !ui.busy) {
        Text("Boîtier déjà en ligne")
    }
    // Retrying over Bluetooth is offered only once the model holds a label.
    if (ui.label != null) {
        OutlinedButton(onClick = model::retryWithBluetooth, enabled = !ui.busy) { Text("Réessayer en Bluetooth") }
    }
    // In a self-install, there is no installer menu to return to, so the "Menu" button is hidden.
    if (!ui.selfInstall) TextButton(onClick = model::goMenu) { Text("Menu") }
}

/** Liste des réseaux vus par le boîtier ; le réseau choisi est rejoint avec son mot de passe. */
@Composable
private fun NetworkPicker(networks: List<WifiNetworkInfo>, busy: Boolean, onJoin: (String, String?) -> Unit) {
    // The selection is kept as an SSID string and survives configuration changes. A rescan that
    // returns a new list keeps the same network selected when the name is still there.
    var selected by rememberSaveable { mutableStateOf<String?>(null) }
    var password by rememberSaveable { mutableStateOf("") }
    // With an empty list, only this text shows, because nothing can be selected and the early
    // return below then applies.
    if (networks.isEmpty()) Text("Aucun réseau Wi-Fi visible par le boîtier.")
    for (n in networks) {
        Row(
            Modifier.fillMaxWidth().clickable { selected = n.ssid },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both the row and its radio button set the same selection, so tapping anywhere on the
            // row picks the network.
            RadioButton(selected = selected == n.ssid, onClick = { selected = n.ssid })
            // Example: a secured network whose signal value is 72 reads "<ssid> 🔒 (72)". An open
            // network has no lock.
            Text("${n.ssid}${if (n.secured) " 🔒" else ""} (${n.signal})")
        }
    }
    // Until a network is chosen, the composable returns here, so neither the password field nor
    // the join button exists.
    val ssid = selected ?: return
    // Comparing with false shows the field in two cases: when the network is secured, and when the
    // selected SSID is no longer in the list (the lookup gives null). The field is hidden only for
    // a network that is listed as open.
    if (networks.firstOrNull { it.ssid == ssid }?.secured != false) {
        Field("Mot de passe du Wi-Fi", password, secret = true) { password = it }
    }
    // The typed password is passed whatever the network's security, so it is an empty string if
    // nothing was typed.
    Button(onClick = { onJoin(ssid, password) }, enabled = !busy) { Text("Rejoindre « $ssid »") }
}

/**
 * Only the Connecting and Connected states produce a line. Null and every other state give null,
 * and the callers then show nothing.
 */
private fun wifiText(state: WifiState?): String? = when (state) {
    is WifiState.Connecting -> "Connexion à « ${state.ssid} »…"
    is WifiState.Connected -> "Le boîtier a rejoint « ${state.ssid} » ✅ (${state.ip})"
    else -> null
}

@Composable
private fun WifiStep(ui: InstallerUi, model: InstallerViewModel) {
    wifiText(ui.wifi)?.let { Text(it) }
    Text("Choisis le réseau Wi-Fi que le boîtier doit rejoindre.")
    // The picker only gathers the SSID and password; configureWifi in the model does the actual
    // joining.
    NetworkPicker(ui.networks, ui.busy) { ssid, password -> model.configureWifi(ssid, password) }
    OutlinedButton(onClick = model::rescanWifi, enabled = !ui.busy) { Text("Rechercher à nouveau") }
    // For a box on a cable, the Wi-Fi choice is skipped through the model's useEthernet.
    OutlinedButton(onClick = model::useEthernet, enabled = !ui.busy) { Text("Boîtier branché en Ethernet") }
}

@Composable
private fun HouseStep(ui: InstallerUi, model: InstallerViewModel) {
    // All five fields are local to this step. Those that are hidden below are still passed, with
    // whatever value they hold (empty if never shown).
    var house by rememberSaveable { mutableStateOf("") }
    var login by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    // The Bluetooth retry is offered only when the box could not be reached and a label is known.
    if (ui.boxUnreachable && ui.label != null) {
        OutlinedButton(onClick = model::retryWithBluetooth, enabled = !ui.busy) { Text("Repasser par le Bluetooth") }
    }
    // The house-name field is hidden only in a self-install after installed has been set. Example:
    // selfInstall = true and installed != null hide it, and integrateSelf then receives the value
    // typed earlier, or "".
    if (ui.installed == null || !ui.selfInstall) Field("Nom de la maison", house) { house = it }
    if (ui.selfInstall) {
        Field("Ton identifiant", login) { login = it }
        Field("Ton nom", name) { name = it }
        Field("Ton mot de passe", password, secret = true) { password = it }
        Field("Ton e-mail (facultatif)", email) { email = it }
        // The optional e-mail is passed as typed, blank included; the model decides what a blank
        // e-mail means.
        Button(onClick = { model.integrateSelf(house, login, name, password, email) }, enabled = !ui.busy) {
            Text("Créer ma maison et mon compte")
        }
    } else {
        // An installer only names the house here; no account is created in this branch.
        Button(onClick = { model.integrate(house) }, enabled = !ui.busy) { Text("Intégrer la maison") }
    }
}

@Composable
private fun DoneStep(ui: InstallerUi, model: InstallerViewModel, onOpenApp: () -> Unit) {
    // Nothing about the house is shown until installed is set.
    ui.installed?.let { h ->
        Text("Maison « ${h.householdName} » installée ✅")
        // The invitation card and its renewal are shown only to an installer; a self-install gets
        // no invitation to hand over.
        if (!ui.selfInstall) {
            Card(Modifier.fillMaxWidth()) {
                SelectionContainer(Modifier.padding(HaaSpacing.md)) {
                    Text(InvitationMessage.build(h.invitation.code, h.invitation.expiresAt, h.householdName))
                }
            }
            OutlinedButton(onClick = model::renewInvitation, enabled = !ui.busy) { Text("Renouveler l'invitation") }
        }
    }
    // The last diagnostic the model holds, drawn by the shared DiagnosticView.
    ui.diagnostic?.let { DiagnosticView(it) }
    // Refreshing the diagnostic is offered only when the box was reached over Bluetooth.
    if (ui.viaBluetooth) OutlinedButton(onClick = model::refreshDiagnostic, enabled = !ui.busy) { Text("Diagnostic") }
    // A self-install ends by opening the main app. An installer instead gets the sensors, another
    // box, or the menu.
    if (ui.selfInstall) {
        Button(onClick = onOpenApp) { Text("Ouvrir l'application") }
    } else {
        OutlinedButton(onClick = model::openInstallSensors, enabled = !ui.busy) { Text("Installer les capteurs") }
        Button(onClick = model::startOver) { Text("Installer un autre boîtier") }
        TextButton(onClick = model::goMenu) { Text("Menu") }
    }
}

/**
 * Maps the maintenance status strings to French lines. Any unknown status is shown raw after
 * "Maintenance : ".
 */
private fun maintenanceText(status: String): String = when (status) {
    "requested" -> "Demande envoyée : en attente de l'accord du foyer…"
    "granted" -> "Accès accordé"
    "refused" -> "Accès refusé par le foyer"
    "ended" -> "Maintenance terminée"
    else -> "Maintenance : $status"
}

@Composable
private fun MaintenanceStep(ui: InstallerUi, model: InstallerViewModel, onScanLabel: () -> Unit) {
    val m = ui.maintenance
    m?.let { Text(maintenanceText(it.status), style = MaterialTheme.typography.titleMedium) }
    // The end date is shown only when the maintenance carries one.
    m?.expiresAt?.let { Text("Jusqu'au ${formatDayTime(it)}") }
    // The request form shows when there is no maintenance, or when the status is anything other
    // than "requested" or "granted". For example, "refused" and "ended" both allow a new request.
    if (m == null || m.status !in setOf("requested", "granted")) {
        // These values are remembered inside the if branch. When the branch leaves composition
        // because a request became pending, they are dropped, and the form starts empty the next
        // time it shows.
        var reason by rememberSaveable { mutableStateOf("") }
        var labelId by rememberSaveable { mutableStateOf("") }
        var secret by rememberSaveable { mutableStateOf("") }
        Text("Demande au foyer l'accès à son boîtier.")
        Field("Raison de la demande", reason) { reason = it }
        OutlinedButton(onClick = onScanLabel, enabled = !ui.busy) { Text("Scanner l'étiquette") }
        ManualLabel(labelId, secret, { labelId = it }, { secret = it })
        // The reason is sent with both the scanned label and the manual fields, as in LabelStep.
        Button(onClick = { model.requestMaintenance(reason, ui.scanned, labelId, secret) }, enabled = !ui.busy) {
            Text("Demander l'accès")
        }
    } else {
        // The tools that reach the box (access check, sensors, diagnostic, Wi-Fi change, technical
        // journal) appear only once access has been granted.
        if (m.status == "granted") {
            ui.boxAccess?.let { Text("Boîtier : $it") }
            // Unlike the diagnostic, this check and the navigation buttons are not disabled by
            // ui.busy.
            OutlinedButton(onClick = model::checkBoxAccess, Modifier.fillMaxWidth()) { Text("Vérifier l'accès au boîtier") }
            Button(onClick = model::openSensors, Modifier.fillMaxWidth()) { Text("Capteurs du boîtier") }
            OutlinedButton(onClick = model::refreshMaintenanceDiagnostic, Modifier.fillMaxWidth(), enabled = !ui.busy) {
                Text("Diagnostic")
            }
            ui.maintenanceDiagnostic?.let { DiagnosticView(it) }
            OutlinedButton(onClick = model::openWifiChange, Modifier.fillMaxWidth()) { Text("Changer le Wi-Fi du boîtier") }
            OutlinedButton(onClick = model::openTechJournal, Modifier.fillMaxWidth()) { Text("Journal technique") }
        }
        // The house journal and the end button also show while the request is still pending, not
        // only once it has been granted.
        OutlinedButton(onClick = model::openHouseJournal, Modifier.fillMaxWidth()) { Text("Journal de la maison") }
        Button(onClick = model::endMaintenance, Modifier.fillMaxWidth(), enabled = !ui.busy) { Text("Terminer la maintenance") }
    }
    TextButton(onClick = model::goMenu) { Text("Menu") }
}

/** Ce qu'un chargement a donné : rien encore, la valeur, ou le message de l'échec. */
@Composable
private fun <T> Loaded(result: Result<T>?, content: @Composable (T) -> Unit) {
    // Three states: null while loading, failure shown in the error colour, success passed to
    // content. The cases are tested in this order, so a null result never reaches getOrThrow.
    when {
        result == null -> Text("Chargement…")
        // A failure without a message falls back to a generic "Erreur inattendue".
        result.isFailure -> Text(result.exceptionOrNull()?.message ?: "Erreur inattendue", color = MaterialTheme.colorScheme.error)
        else -> content(result.getOrThrow())
    }
}

@Composable
private fun SensorsStep(model: InstallerViewModel) {
    // remember is used rather than rememberSaveable, so the list is not kept across a
    // configuration change and is fetched again.
    var sensors by remember { mutableStateOf<Result<BoxSensors>?>(null) }
    // Keyed on Unit, the load runs once each time the step enters composition. Any exception from
    // boxApi() or sensors() becomes a failed Result that Loaded can show.
    LaunchedEffect(Unit) { sensors = runCatching { model.boxApi().sensors() } }
    Loaded(sensors) { list ->
        if (list.sensors.isEmpty()) Text("Aucun capteur.")
        for (s in list.sensors) {
            // Tapping a card only passes the sensor id to the model. The detail is fetched by
            // SensorDetailStep.
            Card(Modifier.fillMaxWidth().clickable { model.openSensorDetail(s.id) }) {
                Column(Modifier.padding(HaaSpacing.md)) {
                    // A sensor without a name is shown by its id.
                    Text(s.name.ifBlank { s.id }, style = MaterialTheme.typography.titleMedium)
                    // The optional parts are joined with " · ", skipping nulls. Example: kind
                    // "door", state null and battery 80 give "door · batterie 80 %".
                    Text(listOfNotNull(s.kind, s.state, s.battery?.let { "batterie $it %" }).joinToString(" · "))
                }
            }
        }
    }
    TextButton(onClick = model::closeSensors) { Text("Retour") }
}

@Composable
private fun SensorDetailStep(ui: InstallerUi, model: InstallerViewModel) {
    // The sensor to show comes from the model, not from an argument.
    val id = ui.detailSensorId
    var detail by remember { mutableStateOf<Result<BoxSensorDetail>?>(null) }
    // Keyed on the id, the fetch runs again when the id changes. With a null id, nothing is
    // fetched and Loaded keeps showing "Chargement…".
    LaunchedEffect(id) { if (id != null) detail = runCatching { model.boxApi().sensorDetail(id) } }
    Loaded(detail) { d ->
        Text(d.name.ifBlank { d.id }, style = MaterialTheme.typography.titleMedium)
        // Source, vendor and model are joined on one line, skipping whichever are null.
        Text(listOfNotNull(d.source, d.vendor, d.model).joinToString(" · "))
        // The "since" part is appended only when the state has a start time.
        d.state?.let { Text("État : $it" + (d.since?.let { s -> " depuis le ${formatDayTime(s)}" } ?: "")) }
        // Each value is printed as property, value and the time it was read.
        for (v in d.values) Text("${v.property} : ${v.value} (${formatDayTime(v.at)})")
        // The time of the last message is added in parentheses only when it is known.
        d.lastMessage?.let { Text("Dernier message" + (d.lastMessageAt?.let { at -> " (${formatDayTime(at)})" } ?: "") + " : $it") }
    }
    TextButton(onClick = model::closeSensorDetail) { Text("Retour") }
}

@Composable
private fun WifiChangeStep(ui: InstallerUi, model: InstallerViewModel, onOpenApp: () -> Unit) {
    // The flow has two phases. When the model holds a change without networks, credentials are
    // asked for. Once it holds networks, the picker shows. When there is no change at all, only
    // "Fermer" remains.
    val change = ui.wifiChange
    val networks = change?.networks
    if (change != null && networks == null) {
        // Keyed on change.labelId, the field is prefilled from the model and reset whenever the
        // model's label changes. An edit by the user is kept otherwise.
        var labelId by rememberSaveable(change.labelId) { mutableStateOf(change.labelId) }
        var secret by rememberSaveable { mutableStateOf("") }
        Text("Le boîtier doit être à portée Bluetooth du téléphone.")
        Field("Identifiant de l'étiquette", labelId) { labelId = it }
        Field(
            if (change.householdId == null) "Ton mot de passe" else "Code de ton application d'authentification",
            secret, secret = true,
        ) { secret = it }
        // The label id and the secret are sent together to look for the box.
        Button(onClick = { model.startWifiChange(labelId, secret) }, enabled = !ui.busy) { Text("Rechercher le boîtier") }
    } else if (networks != null) {
        // change.result holds the outcome of the last join, shown with the same texts as in the
        // installation's Wi-Fi step.
        wifiText(change.result)?.let { Text(it) }
        // The same picker as in installation, but joining goes through joinNewWifi, for a box that
        // is already installed.
        NetworkPicker(networks, ui.busy) { ssid, password -> model.joinNewWifi(ssid, password) }
        OutlinedButton(onClick = model::rescanNewWifi, enabled = !ui.busy) { Text("Rechercher à nouveau") }
    }
    TextButton(onClick = { model.closeWifiChange(onOpenApp) }) { Text("Fermer") }
}

/** Journal paginé vers le passé : une page, puis la suivante à la demande. */
@Composable
private fun JournalStep(load: suspend (Long?) -> JournalPage?, onClose: () -> Unit) {
    // Pages are appended here in the order they arrive, so the list grows towards older entries.
    val entries = remember { mutableStateListOf<JournalEntry>() }
    // The cursor for the next request. Null before the first load means "newest page". After a
    // page, null means there is no older page, which hides "Plus ancien".
    var next by remember { mutableStateOf<Long?>(null) }
    // Set after the first attempt, whether it succeeded or failed. It separates "still loading"
    // from "empty".
    var loaded by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The coroutine runs in the composition's scope, so a load still running when the step leaves
    // composition is cancelled.
    val fetch: () -> Unit = {
        scope.launch {
            // Reads next at launch time. A successful page appends its entries and moves the
            // cursor; a null page adds nothing and ends paging. A failure keeps both, so "Plus
            // ancien" asks for the same page again.
            runCatching { load(next) }
                .onSuccess { page -> entries += page?.entries.orEmpty(); next = page?.nextBefore; failure = null }
                .onFailure { failure = it.message ?: "Erreur inattendue" }
            // Set on both outcomes, so the loading text does not stay after a failure.
            loaded = true
        }
    }
    // The first page is fetched once, when the step enters composition.
    LaunchedEffect(Unit) { fetch() }
    failure?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (!loaded) Text("Chargement…")
    // "Journal vide." shows only after a successful load that returned nothing; a failure shows
    // its message instead.
    if (loaded && entries.isEmpty() && failure == null) Text("Journal vide.")
    for (e in entries) {
        Column(Modifier.fillMaxWidth()) {
            // Each entry is headed by its date and time and the label that journalLabel() gives
            // for its kind. Then come the optional actor and the lines from journalDetails().
            Text("${formatDayTime(e.at)} · ${journalLabel(e.kind)}", style = MaterialTheme.typography.titleSmall)
            e.actorName?.let { Text("Par $it", style = MaterialTheme.typography.bodySmall) }
            for (line in journalDetails(e)) Text(line, style = MaterialTheme.typography.bodySmall)
        }
    }
    // The button stays as long as an older page is announced, and each tap fetches the next one.
    if (next != null) OutlinedButton(onClick = fetch) { Text("Plus ancien") }
    TextButton(onClick = onClose) { Text("Retour") }
}
