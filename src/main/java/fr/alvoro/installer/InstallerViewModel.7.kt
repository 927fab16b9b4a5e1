/*
 * Holds the installer screen state in a single StateFlow and drives maintenance access requests
 * for a box. A request picks its target from a freshly entered label, then the installed
 * household, then the scanned label, and starts one polling loop on the returned request id. Every
 * three seconds the loop refreshes the state. It leaves the box screens when access is no longer
 * granted, calls checkBoxAccess on a new grant, and stops once the status is neither requested nor
 * granted.
 */
package fr.alvoro.installer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.alvoro.core.ApiException
import fr.alvoro.core.BoxLabel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class InstallerViewModel(app: Application) : AndroidViewModel(app) {

    private val _ui = MutableStateFlow(InstallerUi())
    val ui: StateFlow<InstallerUi> = _ui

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
            _ui.update { it.copy(maintenance = info, labelId = manual?.labelId ?: current.label?.labelId) }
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
            val api = api()
            val info = api.requestMaintenance(household, "Installation : enrôlement des capteurs")
            _ui.update { it.copy(step = InstallStep.MAINTENANCE, maintenance = info) }
            followMaintenance(info.id)
            if (info.status == "granted") checkBoxAccess()
        }
    }

    /**
     * Holds the single active poll, and each new follow cancels the previous one so only the
     * latest request id is tracked.
     */
    private var polling: Job? = null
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
}
