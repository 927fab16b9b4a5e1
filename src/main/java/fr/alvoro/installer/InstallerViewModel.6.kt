/*
 * Drives an installer's screens from one state flow: navigation calls switch the step and clear
 * messages, while the other actions run labelled jobs through work that call the API or read the
 * box. Each job writes its result back by copying the current state, so fields set by other
 * actions stay as they are.
 */
package fr.alvoro.installer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import fr.alvoro.core.DiagnosticReport
import fr.alvoro.core.PendingInvitation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class InstallerViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Every change goes through update with copy, so a write replaces only the fields it names.
     */
    private val _ui = MutableStateFlow(InstallerUi())

    private var link: BoxLink? = null

    private suspend fun runDiagnostic() {
        // Lit le rapport de diagnostic JSON du boîtier ; en cas d'échec, le rapport affiché devient null.
        val report = runCatching {
            val bytes = requireLink().read("a4c20005-6f0e-4c1b-9d52-4841415f0001")
            DiagnosticReport.parse(org.json.JSONObject(String(bytes, Charsets.UTF_8)))
        }.getOrNull()
        _ui.update { it.copy(diagnostic = report) }
    }

    fun refreshDiagnostic() = work("Diagnostic…") { runDiagnostic() }

    fun renewInvitation() {
        // With no installed household there is nothing to renew, so the call returns before any
        // job starts.
        val inst = _ui.value.installed ?: return
        work("Nouvelle invitation…") {
            val api = api()
            val inv = api.renewInvitation(inst.householdId)
            // Writes back the installed value read before the job, with only its invitation
            // replaced.
            _ui.update { it.copy(installed = inst.copy(invitation = inv)) }
        }
    }

    fun goMenu() = reset(InstallStep.MENU)
    fun openInstall() = _ui.update { it.copy(step = InstallStep.LABEL, error = null, notice = null) }

    fun openCodes() {
        // renewedCode is cleared so a code shown earlier does not reappear when the list is
        // reopened.
        _ui.update { it.copy(step = InstallStep.CODES, error = null, notice = null, renewedCode = null) }
        refreshCodes()
    }

    fun refreshCodes() = work("Chargement des codes…") {
        val api = api()
        val codes = api.installerInvitations()
        _ui.update { it.copy(codes = codes) }
    }

    /** Régénère le code d'un foyer de la liste ⇒ nouveau code affichable à l'humain. */
    fun renewCodeFor(invitation: PendingInvitation) = work("Nouveau code…") {
        val api = api()
        val newInv = api.renewInvitation(invitation.householdId)
        // The list is fetched again after the renewal so it reflects the change, while renewedCode
        // keeps the new code and expiry for display.
        val codes = api.installerInvitations()
        _ui.update {
            it.copy(
                codes = codes,
                renewedCode = RenewedCode(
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
        // The list is reloaded only after the cancel call returns, and renewedCode is cleared
        // because it may belong to the cancelled household.
        val codes = api.installerInvitations()
        _ui.update {
            it.copy(
                notice = "Installation de « ${invitation.householdName} » annulée : le boîtier se remet à " +
                    "zéro à sa prochaine connexion, puis peut être réinstallé.",
                codes = codes,
                renewedCode = null,
            )
        }
    }

}
