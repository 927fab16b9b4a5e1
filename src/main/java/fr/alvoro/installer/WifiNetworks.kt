/*
 * Shows a progress message, then asks the server for Wi-Fi authorization for a nonce. The form of
 * the call depends on whether the change targets a known household.
 */
package fr.alvoro.installer

import fr.alvoro.core.ApiClient
import fr.alvoro.core.WifiAuthorization
import kotlinx.coroutines.flow.update

/**
 * Demande au serveur l'autorisation Wi‑Fi pour le nonce donné.
 * Sans foyer connu, le secret est transmis tel quel ; sinon il accompagne le foyer.
 */
internal suspend fun InstallerViewModel.networks(nonce: String, change: WifiChangeUi, secret: String): WifiAuthorization {
    _ui.update { it.copy(message = "Autorisation du serveur…") }
    return if (change.householdId == null) {
        api().wifiAuthorization(nonce, secret)
    } else {
        // The secret is trimmed only on this branch.
        api().wifiAuthorization(nonce, householdId = change.householdId, wifiSecret = secret.trim())
    }
}
