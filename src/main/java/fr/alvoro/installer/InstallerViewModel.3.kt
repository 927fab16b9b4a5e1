/*
 * Drives the installer screens through one UI state flow: each user action checks its input, then
 * runs its network or Bluetooth work through work(), which marks the state busy and sends any
 * thrown error to fail(). Login can stop at a two-factor challenge, with the credentials held in
 * pendingLogin until submitLoginCode replays them with the code. After login or a password change,
 * accounts without TOTP go to the TOTP setup step and startTotp() is called. Label submission
 * opens a pairing, then either jumps to the house step or calls openBluetooth. rescanWifi reads
 * the network list through requireLink().
 */
package fr.alvoro.installer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.BoxLabel
import fr.alvoro.core.parseWifiNetworks
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray

class InstallerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every change goes through update { copy(...) }, so fields set by one action are not lost
     * when a coroutine updates other fields.
     */
    private val _ui = MutableStateFlow(InstallerUi())
    private val prefs = AppPrefs(application)
    /**
     * Closed and cleared when pairing skips Bluetooth, so no earlier connection stays open.
     */
    private var link: BoxLink? = null

    /** Connexion en attente du 2FA (serveur, login, mot de passe). */
    private var pendingLogin: Triple<String, String, String>? = null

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
        // recoveryNeeded is true only for an ApiException flagged boxUnreachable. Any other error
        // sets it back to false.
        val unreachable = (error as? ApiException)?.boxUnreachable == true
        val message = when (error) {
            is ApiException -> error.message ?: "Erreur du serveur"
            is BoxLinkException -> error.message
            is TimeoutCancellationException -> "Le boîtier ne répond pas"
            else -> error.message ?: "Erreur inattendue"
        }
        // Stops the busy state and clears the progress text so that only the error is shown.
        _ui.update { it.copy(busy = false, statusMessage = null, error = message, recoveryNeeded = unreachable) }
    }

    private fun work(message: String, block: suspend () -> Unit) {
        // Runs synchronously before the coroutine starts, so the screen shows busy and loses the
        // old error at once.
        _ui.update { it.copy(busy = true, statusMessage = message, error = null) }
        // Any Throwable from block, including a TimeoutCancellationException, ends up in fail().
        viewModelScope.launch { runCatching { block() }.onFailure { fail(it) } }
    }

    /** Étape connexion : login + mot de passe (le code 2FA arrive à l'étape suivante). */
    fun login(server: String, login: String, password: String) {
        loginWith(server, login, password, null)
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
        loginWith(server, login, password, code.trim())
    }

    /**
     * Each attempt builds a new ApiClient for the given server.
     */
    private fun loginWith(server: String, login: String, password: String, totp: String?) = work("Connexion…") {
        val client = ApiClient(getApplication(), server, prefs)
        // A non-null challenge means the server wants a TOTP code. The credentials are kept so the
        // same login can be replayed.
        val challenge = client.login(login, password, totp)
        if (challenge != null) {
            // 2FA activé : on reste sur l'étape connexion et on demande le code.
            pendingLogin = Triple(server, login, password)
            _ui.update { it.copy(challenge2fa = true, busy = false, statusMessage = null) }
            return@work
        }
        pendingLogin = null
        // The !! relies on login() having filled lastLoginJson whenever it returns no challenge.
        client.saveSession(client.parseSession(client.lastLoginJson!!))
        // Sans 2FA actif, on passe par l'étape d'enrôlement au lieu du menu.
        val totpOn = client.lastLoginJson?.getJSONObject("account")?.optBoolean("totpEnabled") ?: false
        _ui.update {
            it.copy(
                step = if (totpOn) InstallStep.MENU else InstallStep.TOTP_SETUP,
                session = prefs.session, serverUrl = prefs.serverUrl, busy = false,
                statusMessage = null, challenge2fa = false,
            )
        }
        // Called after the state already shows TOTP_SETUP.
        if (!totpOn) startTotp()
    }

    /** Ouvre l'écran mot de passe. */
    fun openPassword() {
        _ui.update { it.copy(step = InstallStep.PASSWORD, error = null, notice = null, challenge2fa = false) }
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
            val client = api()
            val newToken = client.changePassword(oldPassword, newPassword)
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
                    notice = "Mot de passe changé.",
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
                        pairingLabel = label,
                        bleConnected = false,
                        recoveryNeeded = false,
                        notice = if (!withoutBluetooth)
                            "Boîtier déjà en ligne (câble Ethernet) : pas besoin de Bluetooth."
                        else null,
                    )
                }
                return@work
            }
            // Boîtier hors ligne : appairage par Bluetooth.
            _ui.update { it.copy(pairing = pairing, pairingLabel = label, notice = null) }
            openBluetooth(label)
        }
    }

    /** Réessaie le scan Wi-Fi du boîtier. */
    fun rescanWifi() = work("Recherche des réseaux…") {
        // The characteristic's bytes are decoded as UTF-8 JSON. A malformed array throws, and
        // work() passes it to fail().
        val raw = requireLink().read("a4c20002-6f0e-4c1b-9d52-4841415f0001").toString(Charsets.UTF_8)
        _ui.update { it.copy(wifiNetworks = parseWifiNetworks(JSONArray(raw))) }
    }

}
