/*
 * Holds the installer screen state in a single StateFlow that the UI observes, and moves it
 * between steps in response to UI events. start() runs once per instance: in installer mode it
 * resumes a remembered installer session and sends it to password change, two-factor setup or the
 * menu. The two-factor steps and pairing use api(), which picks a session-less client on the
 * server URL when self-install is on and the session client otherwise. Label scanning only
 * validates and stores the payload; the LABEL step and BLOCKED step are entered through their own
 * calls.
 */
package fr.alvoro.installer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.alvoro.core.ApiClient
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.BoxLabel
import fr.alvoro.core.PairingFlow
import fr.alvoro.core.UserSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class InstallerViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = AppPrefs(application)

    private val _ui = MutableStateFlow(
        InstallerUi(
            serverUrl = prefs.serverUrl,
            deviceLabel = prefs.lastLogin,
        )
    )
    val ui: StateFlow<InstallerUi> = _ui.asStateFlow()

    /**
     * Public and reassignable, so another BoxLink builder can be put in place; by default it
     * builds an AndroidBoxLink from the application.
     */
    var linkFactory: () -> BoxLink = { AndroidBoxLink(application) }

    private var link: BoxLink? = null
    private var pendingLogin: Triple<String, String, String>? = null
    private var polling: Job? = null
    private var reconfiguration: WifiReconfiguration? = null
    private var wifiChangeReturn: InstallStep? = null

    private var started = false

    /**
     * The client is fetched once, when the flow is built, and the lambda keeps it, so the
     * selfInstall value at that moment decides which client pairing uses.
     */
    private suspend fun pairingFlow(): PairingFlow {
        val api = api()
        return PairingFlow(prefs) { boxId, code -> api.pair(boxId, code) }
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
        // goes to PASSWORD with forcedPasswordChange true, and the two-factor setup is not started
        // yet.
        val next = when {
            firstPassword -> InstallStep.PASSWORD   // 1re visite : mot de passe d'abord
            !s.account.totpEnabled -> InstallStep.TOTP_SETUP
            else -> InstallStep.MENU
        }
        _ui.update {
            it.copy(
                step = next,
                errorText = null,
                forcedPasswordChange = firstPassword,
                loggedInAs = s.account.displayName,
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
            _ui.update { it.copy(errorText = "Le code fait 6 chiffres") }
            return
        }
        work("Vérification du code…") {
            api().totpConfirm(code)
            // Le flag n'est pas renvoyé : on le marque actif dans la session locale.
            prefs.session?.let { s ->
                prefs.session = s.copy(account = s.account.copy(totpEnabled = true))
            }
            _ui.update { it.copy(step = InstallStep.MENU, infoText = "Double authentification activée ✅", totpSetup = null) }
        }
    }

    /** Auto-installation : passe à l'étape étiquette avec le contenu déjà lu. */
    fun startSelfInstall(payload: String) {
        _ui.update {
            it.copy(
                step = InstallStep.LABEL,
                errorText = null,
                selfInstall = true,
                labelPayload = payload,
            )
        }
    }

    /** Pré-remplit l'étiquette scannée. */
    fun prefillLabel(payload: String) {
        _ui.update { it.copy(labelPayload = payload) }
    }

    fun onScanned(raw: String) {
        // A payload that BoxLabel.fromPayload turns into null counts as invalid; a valid one is
        // stored trimmed and any earlier error is cleared.
        if (BoxLabel.fromPayload(raw) == null) {
            _ui.update { it.copy(errorText = "Ce QR code n'est pas une étiquette de boîtier HAA") }
            // reste sur l'écran scan pour réessayer
        } else {
            _ui.update { it.copy(errorText = null, infoText = "Étiquette lue ✅", labelPayload = raw.trim()) }
        }
    }

    fun onScanFailed(reason: String? = null) {
        // A null or blank reason gives an empty suffix; otherwise the first 120 characters are
        // wrapped, e.g. "timeout" gives " (timeout)".
        val detail = reason?.takeIf { it.isNotBlank() }?.let { " (${it.take(120)})" }.orEmpty()
        _ui.update {
            it.copy(
                errorText = "Scanner indisponible$detail : saisis le code de secours imprimé sous l'étiquette",
                infoText = null,
            )
        }
    }

    /** Module de scan absent : téléchargement en cours par Google Play Services. */
    fun onScanDownloading() {
        _ui.update {
            it.copy(
                errorText = null,
                infoText = "Téléchargement du lecteur de QR par Google Play Services… le scan démarre ensuite.",
            )
        }
    }

    /** Téléphone déjà configuré (aidant, tablette…) : on bloque l'installation et on l'explique. */
    fun refuseConfiguredDevice() = _ui.update {
        // Only step, errorText and infoText change, so the other fields keep their values.
        it.copy(
            step = InstallStep.BLOCKED,
            errorText = null,
            infoText = "Ce téléphone est déjà configuré (aidant ou tablette). Pour installer " +
                "un boîtier, utilise un autre téléphone ou l'app Installateur.",
        )
    }

}
