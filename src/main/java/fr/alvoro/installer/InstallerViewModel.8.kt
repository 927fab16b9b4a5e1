package fr.alvoro.installer

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException
import fr.alvoro.core.AppPrefs
import fr.alvoro.creator.CreatorApi
import java.net.URLEncoder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class InstallerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Handle to the polling coroutine; endMaintenance cancels it so no polling continues once the
     * maintenance has ended.
     */
    private var polling: Job? = null
    private val prefs = AppPrefs(application)
    /**
     * Initial state comes from saved preferences: mode falls back to "household", the server URL
     * to BuildConfig.BASE_URL, and the label to the device model, or an empty string when that is
     * null.
     */
    private val _ui = MutableStateFlow(
        InstallerUi(
            mode = prefs.getString("installer_mode", "household")!!,
            serverUrl = prefs.getString("base_url", BuildConfig.BASE_URL)!!,
            label = Build.MODEL ?: "",
        )
    )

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
        _ui.update { it.copy(step = InstallStep.SENSORS, error = null, selectedSensorId = null) }
    }

    fun closeSensors() {
        _ui.update { it.copy(step = InstallStep.MAINTENANCE, error = null) }
    }

    fun openSensorDetail(sensorId: String) {
        _ui.update { it.copy(step = InstallStep.SENSOR_DETAIL, error = null, selectedSensorId = sensorId) }
    }

    fun closeSensorDetail() {
        // Going back to the list keeps selectedSensorId as it was; only openSensors clears it.
        _ui.update { it.copy(step = InstallStep.SENSORS, error = null) }
    }

    // Checks that the box answers with the maintenance token and reports the outcome as text.
    fun checkBoxAccess() {
        // Does nothing, not even a status update, when no maintenance is active.
        val id = _ui.value.maintenance?.id ?: return
        viewModelScope.launch {
            _ui.update { it.copy(boxCheck = "Vérification…") }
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
            _ui.update { it.copy(boxCheck = text) }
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
}
