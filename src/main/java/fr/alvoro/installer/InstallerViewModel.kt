/*
 * Holds the installer screen state in a single StateFlow that the UI observes, and moves it
 * between steps in response to UI events. start() runs once per instance: in installer mode it
 * resumes a remembered installer session and sends it to password change, two-factor setup or the
 * menu. The two-factor steps and pairing use api(), which picks a session-less client on the
 * server URL when self-install is on and the session client otherwise. Label scanning only
 * validates and stores the payload; the LABEL step and BLOCKED step are entered through their own
 * calls.
 *
 * Drives the installer screens through one UI state flow: each user action checks its input, then
 * runs its network or Bluetooth work through work(), which marks the state busy and sends any
 * thrown error to fail(). Login can stop at a two-factor challenge, with the credentials held in
 * pendingLogin until submitLoginCode replays them with the code. After login or a password change,
 * accounts without TOTP go to the TOTP setup step and startTotp() is called. Label submission
 * opens a pairing, then either jumps to the house step or calls openBluetooth. rescanWifi reads
 * the network list through requireLink().
 *
 * Guides a box installation through steps kept in one shared UI state flow. The Bluetooth link
 * connects to the box, sends the time and reads the visible Wi-Fi networks. Wi-Fi credentials are
 * then written to the box, and its join result is read back. Success, or the Ethernet shortcut,
 * moves on to the house step. configureWifi relies on the link that openBluetooth stores in link,
 * and every method reports progress by updating _ui.
 *
 * Completes the installer's final steps. `integrate` names the house and integrates it using the
 * pairing session held in `_ui`. `integrateSelf` does the same when needed, then activates the
 * installer's own account and stores it as the caregiver. Both get a token through
 * `freshPairingToken` and clear `prefs.pairing` once integration returns. They then move `_ui` to
 * DONE and run the diagnostic when the install came through Bluetooth.
 *
 * Drives an installer's screens from one state flow: navigation calls switch the step and clear
 * messages, while the other actions run labelled jobs through work that call the API or read the
 * box. Each job writes its result back by copying the current state, so fields set by other
 * actions stay as they are.
 *
 * Holds the installer screen state in a single StateFlow and drives maintenance access requests
 * for a box. A request picks its target from a freshly entered label, then the installed
 * household, then the scanned label, and starts one polling loop on the returned request id. Every
 * three seconds the loop refreshes the state. It leaves the box screens when access is no longer
 * granted, calls checkBoxAccess on a new grant, and stops once the status is neither requested nor
 * granted.
 *
 * Keeps all installer screen state in one state flow and drives the "change Wi-Fi" flow over a
 * Bluetooth link to the box. That screen opens either from a granted maintenance access or from
 * the principal account, which sets wifiChangeReturn. startWifiChange opens the link and a
 * WifiReconfiguration that joinNewWifi and rescanNewWifi reuse until closeWifiChange drops both.
 * reset tears down polling, the stored pairing and the link, and clears the per-box fields.
 *
 * Keeps the installer screen state in one state flow and serves journal pages for the household
 * being followed. The journal calls read that state when they run, so an active maintenance takes
 * precedence over the just-installed household. When the model is cleared, the polling job and the
 * box link are released.
 */
package fr.alvoro.installer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.AppRole
import fr.alvoro.core.BoxLabel
import fr.alvoro.core.DiagnosticReport
import fr.alvoro.core.ForgotPasswordMessage
import fr.alvoro.core.InstallProtocol
import fr.alvoro.core.InvitationInput
import fr.alvoro.core.JournalPage
import fr.alvoro.core.PairingFlow
import fr.alvoro.core.PairingSession
import fr.alvoro.core.PendingInvitation
import fr.alvoro.core.UserSession
import fr.alvoro.core.WifiAuthorization
import fr.alvoro.core.WifiState
import fr.alvoro.core.explain
import fr.alvoro.core.parseWifiNetworks
import fr.alvoro.creator.CreatorApi
import java.net.URLEncoder
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Délai de lecture des intégrations, en secondes. */
private const val INTEGRATION_READ_SECONDS = 45L

/**
 * Parcours d'installation d'un boîtier HAA : lien Bluetooth LE, réseau Wi-Fi, maison,
 * intégrations serveur.
 */
class InstallerViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = AppPrefs(application)

    /**
     * Every change goes through update { copy(...) }, so fields set by one action are not lost
     * when a coroutine updates other fields; a write replaces only the fields it names.
     * The initial state comes from the saved preferences: the server URL (key "server", or
     * ServerDefaults when none is stored) and the last login. The integrate actions read
     * pairing, label, installed and viaBluetooth from it, and write error, step and installed.
     */
    private val _ui = MutableStateFlow(
        InstallerUi(
            serverUrl = prefs.serverUrl,
            login = prefs.lastLogin,
        )
    )
    val ui: StateFlow<InstallerUi> = _ui.asStateFlow()

    /**
     * Fabrique du lien Bluetooth.
     * Public and reassignable, so another BoxLink builder can be put in place; by default it
     * builds an AndroidBoxLink from the application.
     */
    var linkFactory: () -> BoxLink = { AndroidBoxLink(application) }

    /**
     * Liaison Bluetooth courante.
     * Holds the link from the last Bluetooth attempt. It is null before any attempt and after a
     * failed one. Closed and cleared when pairing skips Bluetooth, so no earlier connection stays
     * open.
     */
    private var link: BoxLink? = null

    /** Connexion en attente du 2FA (serveur, login, mot de passe). */
    private var pendingLogin: Triple<String, String, String>? = null

    /**
     * Sondage en cours, annulé à la remise à zéro.
     * Holds the single active poll, and each new follow cancels the previous one so only the
     * latest request id is tracked; endMaintenance cancels it so no polling continues once the
     * maintenance has ended.
     */
    private var polling: Job? = null

    /** Opérations Wi-Fi de l'écran « Changer de Wi-Fi », ouvertes sur la liaison courante. */
    private var reconfiguration: WifiReconfiguration? = null

    /**
     * Écran où revenir en fermant « Changer de Wi-Fi » : la maintenance, ou null quand
     * l'écran a été ouvert depuis le compte principal.
     */
    private var wifiChangeReturn: InstallStep? = null

    private var started = false

    /**
     * The client is fetched once, when the flow is built, and the lambda keeps it, so the
     * selfInstall value at that moment decides which client pairing uses.
     */
    private suspend fun pairingFlow(): PairingFlow {
        val api = api()
        return PairingFlow(prefs) { label, token -> installPairing(api, label, token) }
    }

    /** Mode installateur : reprend la session mémorisée si c'est un compte installateur. */
    fun start(installerMode: Boolean) {
        // The flag is set before the mode check, so a first call with installerMode false also
        // uses up the single start; any later call returns here whatever its argument.
        if (started) return
        started = true
        if (!installerMode) return
        viewModelScope.launch {
            val remembered = prefs.sessions.ensure()
            if (remembered == null) return@launch // écran d'entrée affiché tel quel
            // Only the role "installer" is accepted; any other remembered session is erased so the
            // entry screen starts empty.
            if (remembered.account.role != "installer") {
                // Session inutilisable (autre rôle) : on la retire et on laisse saisir
                prefs.session = null
                return@launch
            }
            enterAccount(remembered)
        }
    }

    private fun enterAccount(s: UserSession) {
        val firstPassword = s.account.mustChangePassword
        // The password change comes first: an account that must change its password and lacks TOTP
        // goes to PASSWORD with passwordForced true, and the two-factor setup is not started
        // yet.
        val next = when {
            firstPassword -> InstallStep.PASSWORD   // 1re visite : mot de passe d'abord
            !s.account.totpEnabled -> InstallStep.TOTP_SETUP
            else -> InstallStep.MENU
        }
        _ui.update {
            it.copy(
                step = next,
                error = null,
                passwordForced = firstPassword,
                accountName = s.account.displayName,
            )
        }
        if (next == InstallStep.TOTP_SETUP) startTotp()
    }

    private suspend fun api(): ApiClient {
        // Auto-installation : pas de session, client direct sur l'URL du serveur
        if (_ui.value.selfInstall) return ApiClient(prefs.serverUrl, null)
        return prefs.sessions.api()
    }

    fun startTotp() = work("Préparation de la double authentification…") {
        val setup = api().totpStart()
        _ui.update {
            it.copy(step = InstallStep.TOTP_SETUP, totpSetup = setup)
        }
    }

    fun confirmTotp(code: String) {
        // Counts characters after trimming, not digits: "12345" is rejected, while " 123456 "
        // passes and the string is passed on as received.
        if (code.trim().length != 6) {
            _ui.update { it.copy(error = "Le code fait 6 chiffres") }
            return
        }
        work("Vérification du code…") {
            api().totpConfirm(code)
            // Le flag n'est pas renvoyé : on le marque actif dans la session locale.
            prefs.session?.let { s ->
                prefs.session = s.copy(account = s.account.copy(totpEnabled = true))
            }
            _ui.update { it.copy(step = InstallStep.MENU, info = "Double authentification activée ✅", totpSetup = null) }
        }
    }

    /** Auto-installation : passe à l'étape étiquette avec le contenu déjà lu. */
    fun startSelfInstall(payload: String) {
        _ui.update {
            it.copy(
                step = InstallStep.LABEL,
                error = null,
                selfInstall = true,
                scanned = payload,
            )
        }
    }

    /** Pré-remplit l'étiquette scannée. */
    fun prefillLabel(payload: String) {
        _ui.update { it.copy(scanned = payload) }
    }

    fun onScanned(raw: String) {
        // A payload that BoxLabel.fromPayload turns into null counts as invalid; a valid one is
        // stored trimmed and any earlier error is cleared.
        if (BoxLabel.fromPayload(raw) == null) {
            _ui.update { it.copy(error = "Ce QR code n'est pas une étiquette de boîtier HAA") }
            // reste sur l'écran scan pour réessayer
        } else {
            _ui.update { it.copy(error = null, info = "Étiquette lue ✅", scanned = raw.trim()) }
        }
    }

    fun onScanFailed(reason: String? = null) {
        // A null or blank reason gives an empty suffix; otherwise the first 120 characters are
        // wrapped, e.g. "timeout" gives " (timeout)".
        val detail = reason?.takeIf { it.isNotBlank() }?.let { " (${it.take(120)})" }.orEmpty()
        _ui.update {
            it.copy(
                error = "Scanner indisponible$detail : saisis le code de secours imprimé sous l'étiquette",
                info = null,
            )
        }
    }

    /** Module de scan absent : téléchargement en cours par Google Play Services. */
    fun onScanDownloading() {
        _ui.update {
            it.copy(
                error = null,
                info = "Téléchargement du lecteur de QR par Google Play Services… le scan démarre ensuite.",
            )
        }
    }

    /** Téléphone déjà configuré (aidant, tablette…) : on bloque l'installation et on l'explique. */
    fun refuseConfiguredDevice() = _ui.update {
        // Only step, error and info change, so the other fields keep their values.
        it.copy(
            step = InstallStep.BLOCKED,
            error = null,
            info = "Ce téléphone est déjà configuré (aidant ou tablette). Pour installer " +
                "un boîtier, utilise un autre téléphone ou l'app Installateur.",
        )
    }

    // ── Actions utilisateur ────────────────────────────────────────────

    fun setServer(url: String) {
        // Trims spaces and trailing slashes, so "  host/api//  " becomes "host/api". Blank input
        // returns early and keeps the previous server.
        val clean = url.trim().trimEnd('/')
        if (clean.isEmpty()) return
        prefs.serverUrl = clean
        _ui.update { it.copy(serverUrl = clean) }
    }

    private fun fail(error: Throwable) {
        // boxUnreachable is true only for an ApiException flagged boxUnreachable. Any other error
        // sets it back to false.
        val unreachable = (error as? ApiException)?.boxUnreachable == true
        val message = when (error) {
            is ApiException -> error.message ?: "Erreur du serveur"
            is BoxLinkException -> error.message
            is TimeoutCancellationException -> "Le boîtier ne répond pas"
            else -> error.message ?: "Erreur inattendue"
        }
        // Stops the busy state and clears the progress text so that only the error is shown.
        _ui.update { it.copy(busy = false, message = null, error = message, boxUnreachable = unreachable) }
    }

    /** Exécute une action puis lève l'état « occupé » ; les erreurs passent par `fail`. */
    private fun work(message: String, block: suspend () -> Unit) {
        // Runs synchronously before the coroutine starts, so the screen shows busy and loses the
        // old error at once.
        _ui.update { it.copy(busy = true, message = message, error = null) }
        // Any Throwable from block, including a TimeoutCancellationException, ends up in fail();
        // on success the busy flag and the message are cleared.
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess { _ui.update { it.copy(busy = false, message = null) } }
                .onFailure { fail(it) }
        }
    }

    /** Étape connexion : login + mot de passe (le code 2FA arrive à l'étape suivante). */
    fun login(server: String, login: String, password: String) {
        work("Connexion…") { loginWith(server, login, password, null) }
    }

    /** Code TOTP demandé après la connexion : rejoue le login avec le code. */
    fun submitLoginCode(code: String) {
        // Without a pending challenge the call does nothing.
        val (server, login, password) = pendingLogin ?: return
        // Only the length of the trimmed code is checked: " 123456 " passes and is sent as
        // "123456".
        if (code.trim().length != 6) {
            _ui.update { it.copy(error = "Le code fait 6 chiffres") }
            return
        }
        work("Connexion…") { loginWith(server, login, password, code.trim()) }
    }

    /**
     * Connexion installateur. On autorise **uniquement** le rôle `installer` : les autres
     * comptes passent par l'app Home Autonomy Assistant.
     * Each attempt builds a new ApiClient for the given server. If the server requires a code,
     * the credentials are kept and the UI switches to the code step; otherwise the session is
     * saved.
     */
    private suspend fun loginWith(server: String, login: String, password: String, totp: String?) {
        val url = server.trim().trimEnd('/')
        val session = try {
            ApiClient(url, null).login(login.trim(), password, totp)
        } catch (e: ApiException) {
            // The credentials are kept for the retry from the code step, and the call returns without
            // an error.
            if (e.reason == "totp_required") {
                pendingLogin = Triple(url, login, password)
                _ui.update { it.copy(step = InstallStep.LOGIN_CODE, error = null) }
                return
            }
            // A wrong code keeps the code step on screen before the error is rethrown.
            if (e.reason == "totp_invalid") _ui.update { it.copy(step = InstallStep.LOGIN_CODE) }
            throw e
        }
        pendingLogin = null
        // The role is checked before anything is saved, so a non-installer session is never stored.
        if (session.account.role != "installer") {
            throw ApiException(403, "Ce compte n'est pas un compte installateur : utilise l'app Home Autonomy Assistant.")
        }
        prefs.serverUrl = url
        prefs.lastLogin = login.trim()
        prefs.session = session
        _ui.update { it.copy(serverUrl = url) }
        enterAccount(session)
    }

    /** Ouvre l'écran mot de passe. */
    fun openPassword() {
        _ui.update { it.copy(step = InstallStep.PASSWORD, error = null, info = null, challenge2fa = false) }
    }

    /** Change le mot de passe installeur, puis enchaîne 2FA → menu. */
    fun changePassword(oldPassword: String, newPassword: String, confirmation: String) {
        // The checks run in order and only the first failure is shown. An empty old password is
        // reported even if the new one is also too short.
        val problem = when {
            oldPassword.isEmpty() -> "Saisis ton mot de passe actuel"
            newPassword.length < 8 -> "Le nouveau mot de passe doit faire au moins 8 caractères"
            newPassword != confirmation -> "La confirmation ne correspond pas au nouveau mot de passe"
            else -> null
        }
        if (problem != null) {
            _ui.update { it.copy(error = problem) }
            return
        }
        work("Changement du mot de passe…") {
            val newToken = api().changePassword(oldPassword, newPassword)
            // Garde le nouveau refresh token s'il est renvoyé.
            prefs.session?.let { s ->
                prefs.session = s.copy(
                    account = s.account.copy(mustChangePassword = false),
                    refreshToken = newToken ?: s.refreshToken,
                )
            }
            // Unlike loginWith, a missing session counts here as TOTP enabled and leads to MENU.
            val totpOn = prefs.session?.account?.totpEnabled ?: true
            _ui.update {
                it.copy(
                    step = if (totpOn) InstallStep.MENU else InstallStep.TOTP_SETUP,
                    info = "Mot de passe changé.",
                    challenge2fa = false,
                )
            }
            if (!totpOn) startTotp()
        }
    }

    /**
     * Saisie/scan de l'étiquette. [labelId] et [secret] servent à la saisie
     * manuelle quand [payload] est vide. [withoutBluetooth] : passer
     * directement à l'étape maison sans Bluetooth.
     */
    fun submitLabel(
        payload: String,
        labelId: String,
        secret: String,
        withoutBluetooth: Boolean = false,
    ) {
        // A non-blank payload takes priority and the manual fields are ignored.
        val label = if (payload.isNotBlank()) BoxLabel.fromPayload(payload.trim())
        else BoxLabel.fromManual(labelId, secret)
        if (label == null) {
            // The typo hint applies only to manual entry whose secret fails hasTypo. Every other
            // failure gets the generic message.
            val message = if (payload.isBlank() && BoxLabel.hasTypo(secret))
                "Faute de frappe dans le code de secours : relis-le sur l'étiquette " +
                    "(le dernier caractère sert de contrôle)"
            else
                "Étiquette invalide : vérifie l'identifiant (8 caractères) " +
                    "et le code de secours (20 ou 21 caractères)"
            _ui.update { it.copy(error = message) }
            return
        }
        work("Appairage du boîtier…") {
            val pairing = pairingFlow().open(label)
            // Boîtier déjà en ligne (câble Ethernet) ou lien direct demandé : pas de Bluetooth.
            if (withoutBluetooth || pairing.boxOnline) {
                link?.close(); link = null
                _ui.update {
                    it.copy(
                        step = InstallStep.HOUSE,
                        pairing = pairing,
                        label = label,
                        viaBluetooth = false,
                        boxUnreachable = false,
                        info = if (!withoutBluetooth)
                            "Boîtier déjà en ligne (câble Ethernet) : pas besoin de Bluetooth."
                        else null,
                    )
                }
                return@work
            }
            // Boîtier hors ligne : appairage par Bluetooth.
            _ui.update { it.copy(pairing = pairing, label = label, info = null) }
            openBluetooth(label)
        }
    }

    /** Réessaie le scan Wi-Fi du boîtier. */
    fun rescanWifi() = work("Recherche des réseaux…") {
        // The characteristic's bytes are decoded as UTF-8 JSON. A malformed array throws, and
        // work() passes it to fail().
        val raw = requireLink().read(InstallProtocol.WIFI_SCAN).toString(Charsets.UTF_8)
        _ui.update { it.copy(networks = parseWifiNetworks(JSONArray(raw))) }
    }

    /** Client d'API d'intégrations : serveur direct en auto-installation, session du compte sinon. */
    private suspend fun integrationApi(): ApiClient {
        // In self-install mode, a client is built on the stored server URL with a null second
        // argument. Otherwise the account session's client is used. Both get the same 45-second
        // read timeout.
        if (_ui.value.selfInstall) {
            // Un SI chargé en local peut prendre du temps à répondre : délai généreux.
            return ApiClient(prefs.serverUrl, null, readSeconds = INTEGRATION_READ_SECONDS)
        }
        return prefs.sessions.api(readTimeoutSec = INTEGRATION_READ_SECONDS)
    }

    /* ---------- Connexion Bluetooth ---------- */

    /**
     * Connexion GATT au boîtier, envoi de l'heure puis lecture des réseaux Wi-Fi visibles ;
     * passe ensuite à l'étape Wi-Fi.
     */
    private suspend fun openBluetooth(label: BoxLabel) {
        _ui.update { it.copy(message = "Recherche du boîtier en Bluetooth…", bluetoothSearch = true, bluetoothFailed = false) }
        // Closes the previous link so that a retry never leaves two connections open.
        link?.close()
        val newLink = linkFactory()
        link = newLink
        try {
            newLink.connect(label.labelId)
            newLink.sendTime()
            // The characteristic holds a UTF-8 JSON array. The step becomes WIFI only after the
            // connect, the time send and this read have all succeeded.
            val nets = parseWifiNetworks(JSONArray(String(newLink.read(InstallProtocol.WIFI_SCAN), Charsets.UTF_8)))
            _ui.update { it.copy(step = InstallStep.WIFI, networks = nets, viaBluetooth = true) }
        } catch (e: Exception) {
            // The failed link is always closed and cleared. Only BoxLinkException and timeouts are
            // rewrapped with the Ethernet advice, and any other exception is rethrown unchanged.
            // For example, a null message yields "Bluetooth indisponible. Si le boîtier…".
            newLink.close(); link = null
            if (e !is BoxLinkException && e !is TimeoutCancellationException) throw e
            // Sans Bluetooth, l'utilisateur peut passer par la détection réseau
            // ou par « Boîtier déjà en ligne ».
            throw BoxLinkException(
                (e.message ?: "Bluetooth indisponible") +
                    ". Si le boîtier est branché en Ethernet, attends 15 secondes puis réessaie : il sera détecté en ligne ; sinon utilise « Boîtier déjà en ligne »."
            )
        }
    }

    /** Relance la connexion Bluetooth avec l'étiquette déjà lue. */
    fun retryWithBluetooth() {
        // Does nothing when no label has been read yet.
        val label = _ui.value.label ?: return
        work("Recherche du boîtier en Bluetooth…") { openBluetooth(label) }
    }

    /** Envoie les identifiants Wi-Fi au boîtier puis lit le résultat de sa connexion. */
    fun configureWifi(ssid: String, password: String?) {
        work("Le boîtier rejoint « $ssid »…") {
            val opened = requireLink()
            // Marks the state as Connecting before the write.
            _ui.update { it.copy(wifi = WifiState.Connecting(ssid)) }
            // Un mot de passe vide équivaut à un réseau ouvert.
            opened.write(
                InstallProtocol.WIFI_CONFIG,
                InstallProtocol.wifiConfigMessage(ssid, password?.takeIf { it.isNotEmpty() })
            )
            val state = WifiState.parse(JSONObject(String(opened.read(InstallProtocol.WIFI_STATUS), Charsets.UTF_8)))
            _ui.update {
                // Connected advances to HOUSE. Failed shows the explained error. Any other parsed
                // state shows a generic error, and in both failure cases the step stays at WIFI.
                when (state) {
                    is WifiState.Connected -> it.copy(step = InstallStep.HOUSE, wifi = state)
                    is WifiState.Failed -> it.copy(error = state.explain(), wifi = state)
                    else -> it.copy(error = "Le boîtier n'a pas rejoint le réseau", wifi = state)
                }
            }
        }
    }

    /**
     * Boîtier branché en Ethernet : passe directement à l'étape maison, sans lien Bluetooth.
     */
    fun useEthernet() = _ui.update { it.copy(step = InstallStep.HOUSE, error = null) }

    /** Étape Intégrer : nomme la maison et l'intègre avec le jeton d'appairage. */
    fun integrate(houseName: String) {
        // With no pairing session the call does nothing and shows no error.
        val pairing = _ui.value.pairing ?: return
        // A blank name sets the error and stops before any network call.
        if (houseName.isBlank()) { _ui.update { it.copy(error = "Donne un nom à la maison") }; return }
        work("Vérification que le boîtier répond (jusqu'à 15 s), puis intégration…") {
            val api = integrationApi()
            val pairingToken = freshPairingToken(pairing)
            val integrated = api.installIntegrate(pairingToken, houseName.trim())
            // The stored pairing is cleared only after installIntegrate returns without throwing.
            prefs.pairing = null
            _ui.update { it.copy(step = InstallStep.DONE, installed = integrated) }
            // Flux Bluetooth : on lance le diagnostic.
            if (_ui.value.viaBluetooth) runDiagnostic()
        }
    }

    /** Renouvelle le jeton d'appairage s'il expire dans moins d'une minute. */
    private suspend fun freshPairingToken(pairing: PairingSession): String {
        // Example: expiry 90 s away gives 90_000 >= 60_000, so the token is reused; 30 s away
        // triggers renewal; exactly 60 s still counts as valid.
        val stillValid = pairing.expiresAt - System.currentTimeMillis() >= 60_000
        if (stillValid) return pairing.pairingToken
        // Without a label no renewal is possible, so the old token is returned even if it is about
        // to expire.
        val label = _ui.value.label ?: return pairing.pairingToken
        val renewed = pairingFlow().open(label)
        // If the renewed session carries no token, the old one is used.
        return renewed.pairingToken ?: pairing.pairingToken
    }

    /**
     * « C'est moi (l'aidant) qui utiliserai » : l'installeur, ici, devient l'aidant —
     * l'étape Intégrer (si besoin) puis l'activation de son propre compte, enchaînées.
     */
    fun integrateSelf(houseName: String, login: String, displayName: String, password: String, email: String = "") {
        val pairing = _ui.value.pairing ?: return
        // Checks run in order and only the first failure is shown; the house name is required only
        // while the house is not yet integrated.
        val problem = when {
            _ui.value.installed == null && houseName.isBlank() -> "Donne un nom à la maison"
            login.isBlank() -> "Choisis un identifiant"
            displayName.isBlank() -> "Indique ton nom"
            password.length < InvitationInput.MIN_PASSWORD -> "Le mot de passe doit faire au moins 8 caractères"
            !ForgotPasswordMessage.isAcceptableEmail(email) -> "Cette adresse e-mail n'est pas valide"
            else -> null
        }
        if (problem != null) { _ui.update { it.copy(error = problem) }; return }

        work("Vérification que le boîtier répond (jusqu'à 15 s), puis création de ta maison et de ton compte…") {
            val api = api()
            // Étape « Intégrer » (si pas déjà fait).
            val integrated = _ui.value.installed ?: run {
                val pairingApi = integrationApi()
                val pairingToken = freshPairingToken(pairing)
                val r = pairingApi.installIntegrate(pairingToken, houseName.trim())
                prefs.pairing = null
                // Recording the result before activation is what makes that retry path possible.
                _ui.update { it.copy(installed = r) }
                r
            }
            // Activation du compte de l'aidant installeur lui-même.
            val session = api.installActivate(
                code = integrated.invitation.code, login = login.trim(),
                password = password, displayName = displayName.trim(),
                email = email,
            )
            prefs.session = session
            prefs.lastLogin = login.trim()
            prefs.role = AppRole.AIDANT         // l'installeur-self devient bien l'aidant
            _ui.update { it.copy(step = InstallStep.DONE) }
            // The diagnostic runs only after the session and role have been saved.
            if (_ui.value.viaBluetooth) runDiagnostic()
        }
    }

    private suspend fun runDiagnostic() {
        // Lit le rapport de diagnostic JSON du boîtier ; en cas d'échec, le rapport affiché devient null.
        val report = runCatching {
            val bytes = requireLink().read(InstallProtocol.DIAGNOSTIC)
            DiagnosticReport.parse(JSONObject(String(bytes, Charsets.UTF_8)))
        }.getOrNull()
        _ui.update { it.copy(diagnostic = report) }
    }

    fun refreshDiagnostic() = work("Diagnostic…") { runDiagnostic() }

    fun renewInvitation() {
        // With no installed household there is nothing to renew, so the call returns before any
        // job starts.
        val inst = _ui.value.installed ?: return
        work("Nouvelle invitation…") {
            val inv = api().renewInvitation(inst.householdId)
            // Writes back the installed value read before the job, with only its invitation
            // replaced.
            _ui.update { it.copy(installed = inst.copy(invitation = inv)) }
        }
    }

    fun goMenu() = reset(InstallStep.MENU)
    fun openInstall() = _ui.update { it.copy(step = InstallStep.LABEL, error = null, info = null) }

    fun openCodes() {
        // renewed is cleared so a code shown earlier does not reappear when the list is
        // reopened.
        _ui.update { it.copy(step = InstallStep.CODES, error = null, info = null, renewed = null) }
        refreshCodes()
    }

    fun refreshCodes() = work("Chargement des codes…") {
        val codes = api().installerInvitations()
        _ui.update { it.copy(invitations = codes) }
    }

    /** Régénère le code d'un foyer de la liste ⇒ nouveau code affichable à l'humain. */
    fun renewCodeFor(invitation: PendingInvitation) = work("Nouveau code…") {
        val api = api()
        val newInv = api.renewInvitation(invitation.householdId)
        // The list is fetched again after the renewal so it reflects the change, while renewed
        // keeps the new code and expiry for display.
        val codes = api.installerInvitations()
        _ui.update {
            it.copy(
                invitations = codes,
                renewed = RenewedCode(
                    invitation.householdId,
                    invitation.householdName,
                    newInv.code,
                    newInv.expiresAt,
                ),
            )
        }
    }

    /** Annule une installation en attente : le boîtier se remet à zéro à sa prochaine connexion
     *  et peut être réinstallé. */
    fun cancelInstallation(invitation: PendingInvitation) = work("Annulation de l'installation…") {
        val api = api()
        api.cancelInstallation(invitation.householdId)
        // The list is reloaded only after the cancel call returns, and renewed is cleared
        // because it may belong to the cancelled household.
        val codes = api.installerInvitations()
        _ui.update {
            it.copy(
                info = "Installation de « ${invitation.householdName} » annulée : le boîtier se remet à " +
                    "zéro à sa prochaine connexion, puis peut être réinstallé.",
                invitations = codes,
                renewed = null,
            )
        }
    }


    /** Ouvre l'écran de maintenance. */
    fun openMaintenance() = _ui.update {
        it.copy(step = InstallStep.MAINTENANCE, error = null)
    }

    /**
     * Input is checked before any network call. Errors are written into the state instead of being
     * thrown, and a non-blank payload takes precedence over labelId and secret.
     */
    fun requestMaintenance(reason: String, payload: String = "", labelId: String = "", secret: String = "") {
        if (reason.isBlank()) {
            _ui.update { it.copy(error = "Indique la raison de la demande") }
            return
        }
        val manual = if (payload.isNotBlank()) BoxLabel.fromPayload(payload.trim()) else BoxLabel.fromManual(labelId, secret)
        val s = _ui.value
        // The request is blocked only when all three sources are null, so an installed household
        // with no entered label still goes ahead.
        if (manual == null && s.label == null && s.installed == null) {
            _ui.update { it.copy(error = "Scanne l'étiquette du boîtier (ou saisis son identifiant et son code secret)") }
            return
        }
        work("Demande envoyée…") {
            val api = api()
            val current = _ui.value
            // Étiquette saisie d'abord, puis foyer installé, puis étiquette déjà scannée.
            val info = manual?.let { api.requestMaintenance(it, reason.trim()) }
                ?: current.installed?.let { api.requestMaintenance(it.householdId, reason.trim()) }
                ?: current.label?.let { api.requestMaintenance(it, reason.trim()) }
                ?: throw ApiException(400, "Scanne l'étiquette du boîtier")
            // The entered label wins over the scanned one. When the request went only through the
            // household, labelId becomes null.
            _ui.update { it.copy(maintenance = info, maintenanceLabelId = manual?.labelId ?: current.label?.labelId) }
            followMaintenance(info.id)
            // Accès déjà accordé : on ouvre la page boîtier tout de suite.
            if (info.status == "granted") checkBoxAccess()
        }
    }

    /** Demande une maintenance pour l'enrôlement des capteurs du foyer installé. */
    fun openInstallSensors() {
        // Does nothing when no household is installed.
        val household = _ui.value.installed?.householdId ?: return
        work("Accès au boîtier…") {
            val info = api().requestMaintenance(household, "Installation : enrôlement des capteurs")
            _ui.update { it.copy(step = InstallStep.MAINTENANCE, maintenance = info) }
            followMaintenance(info.id)
            if (info.status == "granted") checkBoxAccess()
        }
    }

    private fun followMaintenance(id: String) {
        polling?.cancel()
        polling = viewModelScope.launch {
            while (true) {
                delay(3000)
                // A failed status call is ignored and retried after the next three-second delay.
                val info = runCatching { api().maintenanceStatus(id) }.getOrNull() ?: continue
                // Read before the update so checkBoxAccess fires only on a transition such as
                // requested to granted, not on every granted poll.
                val wasGranted = _ui.value.maintenance?.status == "granted"
                _ui.update { it.copy(maintenance = info) }
                // Le foyer a coupé l'accès pendant qu'on était sur la page boîtier :
                // on rend la main à l'installateur au lieu de laisser un écran figé.
                if (info.status != "granted") {
                    _ui.update { s ->
                        val onBoxScreen = s.step == InstallStep.SENSORS || s.step == InstallStep.SENSOR_DETAIL
                        s.copy(step = if (onBoxScreen) InstallStep.MAINTENANCE else s.step, boxContext = null, sensors = null)
                    }
                }
                // Accès nouvellement accordé : on vérifie l'accès au boîtier.
                if (info.status == "granted" && !wasGranted) checkBoxAccess()
                // Any other status ends the loop, but only after the state has been updated with
                // it.
                if (info.status !in setOf("requested", "granted")) break
            }
        }
    }

    // Relayed access to the box of the household under maintenance.
    suspend fun boxApi(): CreatorApi {
        // Throws IllegalStateException when no maintenance is selected, so callers must handle
        // that case.
        val id = _ui.value.maintenance?.id ?: error("Aucune maintenance en cours")
        val token = api().maintenanceToken(id)
        // The household id is URL-encoded as a path segment, so an id like "a b" becomes "a+b" and
        // cannot break the relay path.
        return CreatorApi(
            prefs.serverUrl + "/api/relay/" + URLEncoder.encode(token.householdId, "UTF-8"),
            token.token,
        )
    }

    fun openSensors() {
        // Entering the sensor list clears any earlier sensor selection.
        _ui.update { it.copy(step = InstallStep.SENSORS, error = null, detailSensorId = null) }
    }

    fun closeSensors() {
        _ui.update { it.copy(step = InstallStep.MAINTENANCE, error = null) }
    }

    fun openSensorDetail(sensorId: String) {
        _ui.update { it.copy(step = InstallStep.SENSOR_DETAIL, error = null, detailSensorId = sensorId) }
    }

    fun closeSensorDetail() {
        // Going back to the list keeps detailSensorId as it was; only openSensors clears it.
        _ui.update { it.copy(step = InstallStep.SENSORS, error = null) }
    }

    // Checks that the box answers with the maintenance token and reports the outcome as text.
    fun checkBoxAccess() {
        // Does nothing, not even a status update, when no maintenance is active.
        val id = _ui.value.maintenance?.id ?: return
        viewModelScope.launch {
            _ui.update { it.copy(boxAccess = "Vérification…") }
            val text = try {
                val token = api().maintenanceToken(id)
                // Pluralises the count, so 1 gives "1 capteur" and 2 gives "2 capteurs".
                val count = ApiClient(prefs.serverUrl, token.token).boxSensorCount(token.householdId)
                "vérifié ✅ ($count capteur${if (count > 1) "s" else ""})"
            } catch (e: ApiException) {
                // Non-zero codes below 500, such as 403, count as refused; code 0 or 5xx, such as
                // 502, count as the box being unreachable.
                if (e.code != 0 && e.code < 500) "refusé : ${e.message}" else "boîtier injoignable : ${e.message}"
            } catch (e: Exception) {
                "échec : ${e.message}"
            }
            _ui.update { it.copy(boxAccess = text) }
        }
    }

    fun refreshMaintenanceDiagnostic() {
        val household = _ui.value.maintenance?.householdId ?: return
        work("Diagnostic…") {
            val report = api().householdDiagnostic(household)
            _ui.update { it.copy(maintenanceDiagnostic = report) }
        }
    }

    fun endMaintenance() {
        val id = _ui.value.maintenance?.id ?: return
        work("Fin de la maintenance…") {
            api().endMaintenance(id)
            // These steps run only if endMaintenance returned without throwing.
            polling?.cancel()
            _ui.update {
                it.copy(maintenance = it.maintenance?.copy(status = "ended"), maintenanceDiagnostic = null)
            }
        }
    }

    fun startOver() {
        reset(InstallStep.LABEL)
    }


    /**
     * Cancels polling, forgets the stored pairing and closes the link before clearing per-box
     * fields; session, households and maintenance fields are left untouched.
     */
    private fun reset(step: InstallStep) {
        polling?.cancel()
        prefs.pairing = null
        link?.close()
        link = null
        _ui.update {
            it.copy(
                step = step,
                error = null,
                info = null,
                labelInput = "",
                box = null,
                labelEditable = true,
                pairingCode = null,
                networks = emptyList(),
                wifi = WifiState.Disconnected,
                selectedSsid = null,
                firmware = null,
                update = null,
                diagnostic = null,
                waitingRoom = null,
                claim = null,
                installReport = null,
                wifiChange = null,
            )
        }
    }

    /** Déconnexion : ferme la session (ici et sur le serveur) et revient au formulaire de connexion. */
    fun logout() {
        val ending = prefs.session
        // startOver runs first, then the session is cleared and the step is forced to LOGIN with
        // households emptied, so the login form shows no stale list.
        startOver()
        prefs.session = null
        _ui.update { it.copy(step = InstallStep.LOGIN, households = emptyList(), householdsLoaded = false) }
        // The server is told afterwards; the local logout stands even if it cannot be reached.
        if (ending != null) viewModelScope.launch {
            runCatching { ApiClient(prefs.serverUrl, ending.token).logout(ending.refreshToken) }
        }
    }

    /**
     * « Changer de Wi-Fi » depuis la maintenance : ne s'ouvre que si l'accès de maintenance
     * est accordé, avec l'identifiant de l'étiquette et le foyer de cette maintenance.
     */
    fun openWifiChange() {
        // Only a maintenance whose status is exactly "granted" opens the screen; any other status,
        // or no maintenance, leaves the UI unchanged.
        val info = _ui.value.maintenance.takeIf { it?.status == "granted" } ?: return
        wifiChangeReturn = InstallStep.MAINTENANCE
        _ui.update {
            // The label id falls back to an empty string when none is known; the household id
            // carried here later picks which credential message is shown.
            it.copy(
                step = InstallStep.WIFI_CHANGE,
                error = null,
                wifiChange = WifiChangeUi(labelId = it.maintenanceLabelId.orEmpty(), householdId = info.householdId),
            )
        }
    }

    /**
     * « Changer de Wi-Fi » depuis le compte principal : seul l'identifiant de l'étiquette
     * est porté ; à la fermeture, on reste sur l'étape courante et l'appelant reprend la main.
     */
    fun openWifiChangeAsPrincipal(labelId: String) {
        // A null return target makes closeWifiChange keep the current step and call onLeave
        // instead.
        wifiChangeReturn = null
        _ui.update {
            it.copy(step = InstallStep.WIFI_CHANGE, error = null, wifiChange = WifiChangeUi(labelId = labelId))
        }
    }

    /** Ouvre une liaison Bluetooth et lit les réseaux du boîtier. */
    fun startWifiChange(labelId: String, secret: String) {
        // Does nothing without open screen state. Checks the label first, then the secret: with no
        // household it asks for the password, otherwise for the authenticator code, so a blank
        // label wins even when the secret is blank too.
        val change = _ui.value.wifiChange ?: return
        val normalized = BoxLabel.normalize(labelId)
        if (normalized.isBlank() || secret.isBlank()) {
            _ui.update {
                it.copy(error = when {
                    normalized.isBlank() -> "Indique l'identifiant de l'étiquette du boîtier"
                    change.householdId == null -> "Saisis ton mot de passe"
                    else -> "Saisis le code de ton application d'authentification"
                })
            }
            return
        }
        work("Recherche du boîtier en Bluetooth…") {
            // Any earlier link is closed before the new one is stored, so only one link is held.
            link?.close()
            val opened = linkFactory().also { link = it }
            val flow = WifiReconfiguration(opened).also { reconfiguration = it }
            try {
                // The box's challenge is answered through authorizeWifi(nonce, change, secret); on
                // success the normalized label and the networks are saved.
                val networks = flow.open(normalized) { challenge ->
                    authorizeWifi(challenge, change, secret)
                }
                _ui.update { it.copy(wifiChange = change.copy(labelId = normalized, networks = networks)) }
            } catch (failure: Exception) {
                opened.close()
                link = null
                reconfiguration = null
                throw failure
            }
        }
    }

    /** Demande au boîtier de rejoindre le réseau choisi ; un échec est expliqué à l'écran. */
    fun joinNewWifi(ssid: String, password: String?) = work("Le boîtier rejoint « $ssid »…") {
        // A null reconfiguration, never opened or already closed, becomes a BoxLinkException
        // asking to restart.
        val outcome = reconfiguration
            ?.join(ssid, password)
            ?: throw BoxLinkException("Liaison Bluetooth fermée : recommence « Changer de Wi-Fi »")
        _ui.update {
            val change = it.wifiChange?.copy(result = outcome)
            // Failed is explained, any other state except Connected gets a generic message, and
            // Connected clears the error.
            val error = (outcome as? WifiState.Failed)?.explain()
                ?: "Le boîtier n'a pas rejoint le réseau".takeIf { outcome !is WifiState.Connected }
            it.copy(error = error, wifiChange = change)
        }
    }

    fun rescanNewWifi() = work("Recherche des réseaux…") {
        val networks = reconfiguration
            ?.scan()
            ?: throw BoxLinkException("Liaison Bluetooth fermée : recommence « Changer de Wi-Fi »")
        _ui.update { it.copy(wifiChange = it.wifiChange?.copy(networks = networks)) }
    }

    /**
     * Ferme « Changer de Wi-Fi » et la liaison Bluetooth. Revient à l'écran d'origine s'il
     * est connu, sinon rend la main via [onLeave].
     */
    fun closeWifiChange(onLeave: () -> Unit = {}) {
        // Link and reconfiguration are dropped whatever the origin.
        link?.close()
        link = null
        reconfiguration = null
        val back = wifiChangeReturn
        _ui.update { it.copy(wifiChange = null, error = null, step = back ?: it.step) }
        // onLeave runs only after the state update, and only when no return step was recorded.
        if (back == null) onLeave()
    }

    /**
     * Demande au serveur l'autorisation Wi‑Fi pour le nonce donné.
     * Sans foyer connu, le secret est transmis tel quel ; sinon il accompagne le foyer.
     * Shows a progress message first; the form of the call depends on whether the change
     * targets a known household.
     */
    private suspend fun authorizeWifi(nonce: String, change: WifiChangeUi, secret: String): WifiAuthorization {
        _ui.update { it.copy(message = "Autorisation du serveur…") }
        return if (change.householdId == null) {
            api().wifiAuthorization(nonce, secret)
        } else {
            // The secret is trimmed only on this branch.
            api().wifiAuthorization(nonce, householdId = change.householdId, totp = secret.trim())
        }
    }

    /** Journal du boîtier ; sa fermeture ramène à la maintenance. */
    fun openHouseJournal() =
        _ui.update { it.copy(step = InstallStep.HOUSE_JOURNAL, error = null) }

    /**
     * Always returns to MAINTENANCE, whatever step opened the journal.
     */
    fun closeHouseJournal() =
        _ui.update { it.copy(step = InstallStep.MAINTENANCE) }

    /** Page du journal de la maison suivie : celle de la maintenance en cours,
     * sinon celle qui vient d'être installée. */
    suspend fun houseJournalPage(before: Long?): JournalPage? {
        // If neither a maintenance nor an installed household is present, this throws a 400
        // ApiException instead of returning null.
        val householdId = _ui.value.maintenance?.householdId
            ?: _ui.value.installed?.householdId
            ?: throw ApiException(400, "Aucune maison suivie")
        return api().installerJournal(householdId, before)
    }

    /** Déplie le panneau secondaire du journal technique, sans page. */
    fun openTechJournal() {
        // The page is reset to null so the panel opens empty.
        _ui.update { it.copy(step = InstallStep.TECH_JOURNAL, techJournalPage = null) }
    }

    fun closeTechJournal() {
        // The step is always set back to MAINTENANCE, whatever step was showing before.
        _ui.update { it.copy(step = InstallStep.MAINTENANCE) }
    }

    /** Jeton de maintenance de la phase courante, relu à chaque appel : on ne
     * tient jamais un jeton d'un tour périmé. */
    suspend fun techJournalPage(before: Long?): JournalPage {
        val maintenance = _ui.value.maintenance
            ?: throw ApiException(400, "Aucune maintenance accordée")
        val tok = api().maintenanceToken(maintenance.id)
        // A new client is built from the token just fetched, so no token is kept beyond this call.
        return ApiClient(prefs.serverUrl, tok.token).boxTechJournal(tok.householdId, before)
    }

    /**
     * Callers get an exception instead of null, so a closed link stops the step at once.
     */
    private fun requireLink(): BoxLink =
        link ?: throw BoxLinkException("Liaison Bluetooth fermée : recommence depuis l'étiquette")

    override fun onCleared() {
        polling?.cancel()
        link?.close()
    }
}
