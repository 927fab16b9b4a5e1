/*
 * Guides a box installation through steps kept in one shared UI state flow. The Bluetooth link
 * connects to the box, sends the time and reads the visible Wi-Fi networks. Wi-Fi credentials are
 * then written to the box, and its join result is read back. Success, or the Ethernet shortcut,
 * moves on to the house step. configureWifi relies on the link that openBluetooth stores in link,
 * and every method reports progress by updating _ui.
 */
package fr.alvoro.installer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import fr.alvoro.core.ApiClient
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.BoxLabel
import fr.alvoro.core.InstallProtocol
import fr.alvoro.core.WifiState
import fr.alvoro.core.explain
import fr.alvoro.core.parseWifiNetworks
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parcours d'installation d'un boîtier HAA : lien Bluetooth LE, réseau Wi-Fi, maison,
 * intégrations serveur.
 */
class InstallerViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = AppPrefs(application)
    /**
     * The initial state takes serverUrl from the stored preferences.
     */
    private val _ui = MutableStateFlow(InstallerUi(serverUrl = prefs.serverUrl))

    /** Fabrique du lien Bluetooth. */
    private var linkFactory: () -> BoxLink = { BtBoxLink(getApplication<Application>().applicationContext) }
    /**
     * Holds the link from the last Bluetooth attempt. It is null before any attempt and after a
     * failed one.
     */
    private var link: BoxLink? = null

    /** Client d'API d'intégrations : serveur direct en auto-installation, session du compte sinon. */
    private suspend fun integrationApi(): ApiClient {
        // In self-install mode, a client is built on the stored server URL with a null second
        // argument. Otherwise the account session's client is used. Both get the same 45-second
        // read timeout.
        if (_ui.value.selfInstall) {
            // Un SI chargé en local peut prendre du temps à répondre : délai généreux.
            return ApiClient(prefs.serverUrl, null, readTimeoutSec = 45)
        }
        return prefs.sessions.api(readTimeoutSec = 45)
    }

    /* ---------- Connexion Bluetooth ---------- */

    /**
     * Connexion GATT au boîtier, envoi de l'heure puis lecture des réseaux Wi-Fi visibles ;
     * passe ensuite à l'étape Wi-Fi.
     */
    private suspend fun openBluetooth(label: BoxLabel) {
        _ui.update { it.copy(status = "Recherche du boîtier en Bluetooth…", bluetoothSearch = true, bluetoothFailed = false) }
        // Closes the previous link so that a retry never leaves two connections open.
        link?.close()
        val newLink = linkFactory()
        link = newLink
        try {
            newLink.connect(label.labelId)
            newLink.sendTime()
            // The characteristic holds a UTF-8 JSON array. The step becomes WIFI only after the
            // connect, the time send and this read have all succeeded.
            val nets = parseWifiNetworks(JSONArray(String(newLink.read("a4c20002-6f0e-4c1b-9d52-4841415f0001"), Charsets.UTF_8)))
            _ui.update { it.copy(step = InstallStep.WIFI, wifiNetworks = nets) }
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
            _ui.update { it.copy(wifiState = WifiState.Connecting(ssid)) }
            // Un mot de passe vide équivaut à un réseau ouvert.
            opened.write(
                "a4c20003-6f0e-4c1b-9d52-4841415f0001",
                InstallProtocol.wifiConfigMessage(ssid, password?.takeIf { it.isNotEmpty() })
            )
            val state = WifiState.parse(JSONObject(String(opened.read("a4c20004-6f0e-4c1b-9d52-4841415f0001"), Charsets.UTF_8)))
            _ui.update {
                // Connected advances to HOUSE. Failed shows the explained error. Any other parsed
                // state shows a generic error, and in both failure cases the step stays at WIFI.
                when (state) {
                    is WifiState.Connected -> it.copy(step = InstallStep.HOUSE, wifiState = state)
                    is WifiState.Failed -> it.copy(error = explain(state), wifiState = state)
                    else -> it.copy(error = "Le boîtier n'a pas rejoint le réseau", wifiState = state)
                }
            }
        }
    }

    /**
     * Boîtier branché en Ethernet : passe directement à l'étape maison, sans lien Bluetooth.
     */
    fun useEthernet() = _ui.update { it.copy(step = InstallStep.HOUSE, error = null) }
}
