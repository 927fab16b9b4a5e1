/*
 * Completes the installer's final steps. `integrate` names the house and integrates it using the
 * pairing session held in `_ui`. `integrateSelf` does the same when needed, then activates the
 * installer's own account and stores it as the caregiver. Both get a token through
 * `freshPairingToken` and clear `prefs.pairing` once integration returns. They then move `_ui` to
 * DONE and run the diagnostic when the install came through Bluetooth.
 */
package fr.alvoro.installer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.AppRole
import fr.alvoro.core.ForgotPasswordMessage
import fr.alvoro.core.PairingSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// This file shows part 4 of 9 of the InstallerViewModel class. This part holds the
// pairing-token refresh and the integrate and self-install actions of the installer.
// Members of the class used here but declared in other parts:
//   private suspend fun pairingFlow(): PairingFlow
//   suspend fun api(): ApiClient
//   private fun work(message: String, block: suspend () -> Unit)
//   private suspend fun integrationApi(): ApiClient
//   private suspend fun runDiagnostic()
class InstallerViewModel(
    application: Application,
    private val prefs: AppPrefs,
) : AndroidViewModel(application) {

    /**
     * Shared screen state: these methods read pairing, label, installed and viaBluetooth from it,
     * and write error, step and installed.
     */
    private val _ui = MutableStateFlow(InstallerUi())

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
        val flow = pairingFlow()
        val renewed = flow.open(label)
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
            password.length < 8 -> "Le mot de passe doit faire au moins 8 caractères"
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
                token = integrated.invitation.code, login = login.trim(),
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
}
