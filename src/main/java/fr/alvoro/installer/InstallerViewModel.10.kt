/*
 * Keeps the installer screen state in one state flow and serves journal pages for the household
 * being followed. The journal calls read that state when they run, so an active maintenance takes
 * precedence over the just-installed household. When the model is cleared, the polling job and the
 * box link are released.
 */
package fr.alvoro.installer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.JournalPage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class InstallerViewModel(application: Application) : AndroidViewModel(application) {

    private var link: BoxLink? = null
    private var polling: Job? = null
    private val prefs = AppPrefs(application)
    private val _ui = MutableStateFlow(InstallerUi())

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
    suspend fun techJournalPage(before: Long?): JournalPage? {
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
