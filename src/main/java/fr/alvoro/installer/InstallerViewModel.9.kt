/*
 * Keeps all installer screen state in one state flow and drives the "change Wi-Fi" flow over a
 * Bluetooth link to the box. That screen opens either from a granted maintenance access or from
 * the principal account, which sets wifiChangeReturn. startWifiChange opens the link and a
 * WifiReconfiguration that joinNewWifi and rescanNewWifi reuse until closeWifiChange drops both.
 * reset tears down polling, the stored pairing and the link, and clears the per-box fields.
 */
package fr.alvoro.installer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.BoxLabel
import fr.alvoro.core.WifiState
import fr.alvoro.core.explain
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class InstallerViewModel(application: Application) : AndroidViewModel(application) {

    private val _ui : MutableStateFlow<InstallerUi>
    private val ui: StateFlow<InstallerUi>

    private val prefs: AppPrefs

    /** Liaison Bluetooth courante. */
    private var link: BoxLink? = null

    /** Sondage en cours, annulé à la remise à zéro. */
    private var polling: Job? = null

    /** Opérations Wi-Fi de l'écran « Changer de Wi-Fi », ouvertes sur la liaison courante. */
    private var reconfiguration: WifiReconfiguration? = null

    /**
     * Écran où revenir en fermant « Changer de Wi-Fi » : la maintenance, ou null quand
     * l'écran a été ouvert depuis le compte principal.
     */
    private var wifiChangeReturn: InstallStep? = null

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
                notice = null,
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

    /** Déconnexion : ferme la session et revient au formulaire de connexion. */
    fun logout() {
        // startOver runs first, then the session is cleared and the step is forced to LOGIN with
        // households emptied, so the login form shows no stale list.
        startOver()
        prefs.session = null
        _ui.update { it.copy(step = InstallStep.LOGIN, households = emptyList(), householdsLoaded = false) }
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
                // The box's challenge is answered through authorizeWifiChange; on success the
                // normalized label and the networks are saved.
                val networks = flow.open(normalized) { challenge ->
                    authorizeWifiChange(change, secret, challenge)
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
            val change = it.wifiChange?.copy(migration = outcome)
            // Failed is explained, any other state except Connected gets a generic message, and
            // Connected clears the error.
            val error = (outcome as? WifiState.Failed)?.let(::explain)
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

    /** Journal du boîtier ; sa fermeture ramène à la maintenance. */
    fun openHouseJournal() =
        _ui.update { it.copy(step = InstallStep.HOUSE_JOURNAL, error = null) }

    /**
     * Always returns to MAINTENANCE, whatever step opened the journal.
     */
    fun closeHouseJournal() =
        _ui.update { it.copy(step = InstallStep.MAINTENANCE) }

}
