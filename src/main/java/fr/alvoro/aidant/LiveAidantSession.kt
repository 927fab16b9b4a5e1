/*
 * The aidant session of the main app, over the server (ApiClient, through the stored session that
 * SessionManager refreshes when it has expired) and the box (CreatorApi, reached directly on the
 * home network or through the server's relay, see resolveBoxLink). refresh reloads the home's
 * data; a server error keeps the last data and shows the message. The openX/closeX calls switch
 * the shown area, and a call to a tablet or an aidant runs in one CallSession until either side
 * hangs up. Actions run in the given scope (the activity's).
 */
package fr.alvoro.aidant

import android.content.Context
import fr.alvoro.core.Account
import fr.alvoro.core.AidantInfo
import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.BoxOutage
import fr.alvoro.core.BoxStatus
import fr.alvoro.core.CallSession
import fr.alvoro.core.PendingAlert
import fr.alvoro.core.WaitingRoomView
import fr.alvoro.creator.BoxEscalation
import fr.alvoro.creator.UnsentKeeper
import fr.alvoro.creator.UnsentVault
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Un appel en cours : le correspondant, la salle LiveKit et l'appel côté serveur. */
class OngoingCall(val name: String, val call: CallSession, val callId: String)

class LiveAidantSession(
    context: Context,
    private val scope: CoroutineScope,
    private val onSignedOut: () -> Unit,
) : AidantSession {
    private val context = context.applicationContext
    private val prefs = AppPrefs(context)

    override val account: Account = requireNotNull(prefs.session) { "Aucune session enregistrée" }.account
    override val displayName: String get() = account.displayName

    override val tablets = MutableStateFlow<List<TabletEntry>>(emptyList())
    override val aidants = MutableStateFlow<List<AidantInfo>>(emptyList())
    override val box = MutableStateFlow(BoxStatus(null, null, null))
    override val alerts = MutableStateFlow<List<PendingAlert>>(emptyList())
    override val passwordRequests = MutableStateFlow(0)
    override val history = MutableStateFlow<List<BoxEscalation>?>(null)
    /** No push service in this build: the home says notifications are unavailable. */
    override val pushOk = MutableStateFlow<Boolean?>(false)
    override val maintenance = MutableStateFlow(MaintenanceState())
    override val waitingRoom = MutableStateFlow<WaitingRoomView?>(null)
    override val boxOutage = MutableStateFlow<BoxOutage?>(null)
    override val notice = MutableStateFlow<String?>(null)
    override val serverError = MutableStateFlow<String?>(null)
    override val connecting = MutableStateFlow(false)

    /** La zone affichée ; null pour l'accueil. */
    val area = MutableStateFlow<HomeArea?>(null)
    val call = MutableStateFlow<OngoingCall?>(null)

    override var boxUrl: String
        get() = prefs.boxUrl
        set(value) { prefs.boxUrl = value }

    override suspend fun serverApi(): ApiClient = prefs.sessions.api()

    override suspend fun creatorAccess(): CreatorAccess? {
        val session = runCatching { prefs.sessions.ensure() }.getOrNull() ?: return null
        return CreatorAccess(session.token, prefs.serverUrl, session.account.householdId)
    }

    override fun unsentKeeper(access: CreatorAccess): UnsentKeeper? =
        UnsentVault.keeper(context, access.householdId, account.id)

    /** Each area needs its right; settings sort their own sections. */
    override fun unavailableReason(area: HomeArea): String? {
        val right = when (area) {
            HomeArea.TASKS, HomeArea.MEDIA -> "view"
            HomeArea.SENSOR_ACTIONS -> "sensors"
            HomeArea.AGENDAS -> "calendars"
            else -> return null
        }
        return if (account.has(right)) null else "Accès non accordé par l'aidant principal"
    }

    private var loading: Job? = null

    /** A refresh asked while one runs starts over, so it sees what the action before it changed. */
    override fun refresh() {
        loading?.cancel()
        loading = scope.launch {
            connecting.value = true
            try {
                val api = serverApi()
                tablets.value = loadTabletEntries(api)
                aidants.value = api.aidants().filter { it.id != account.id }
                val overview = api.alertsOverview()
                alerts.value = overview.alerts
                boxOutage.value = overview.boxOutage
                box.value = api.householdBox()
                api.waitingRoomPing(call.value != null)
                waitingRoom.value = api.waitingRoom()
                maintenance.value = if (account.role == "principal") {
                    passwordRequests.value = api.passwordRequests().size
                    val all = api.householdMaintenance()
                    MaintenanceState(
                        api.activeMaintenance(),
                        all.sessions.filter { it.status == "requested" },
                        all.sessions.firstOrNull { it.status == "granted" },
                        all.blocked,
                    )
                } else MaintenanceState(api.activeMaintenance())
                serverError.value = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                serverError.value = e.message ?: "Serveur injoignable"
                // A refused refresh has erased the stored session: back to the start.
                if (e is ApiException && e.code == 401 && prefs.session == null) onSignedOut()
            } finally {
                connecting.value = false
            }
            loadBox()
        }
    }

    override fun refreshBox() {
        scope.launch {
            runCatching { box.value = serverApi().householdBox() }
            loadBox()
        }
    }

    /** History and presence, read on the box; an unreachable box leaves the history null. */
    private suspend fun loadBox() {
        val api = runCatching { boxApi(context, this) }.getOrNull()
        history.value = api?.let { runCatching { it.escalations() }.getOrNull() }
        val present = api?.let { runCatching { it.tablets() }.getOrNull() }.orEmpty().filter { it.present }.map { it.id }
        tablets.value = tablets.value.map { it.copy(present = it.id in present) }
    }

    /** Runs a server action, reports its error (or null) to [done], else as the server error; then refreshes. */
    private fun act(done: ((String?) -> Unit)? = null, action: suspend (ApiClient) -> Unit) {
        scope.launch {
            val error = try {
                action(serverApi())
                null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.message ?: "Erreur inattendue."
            }
            if (done != null) done(error) else if (error != null) serverError.value = error
            if (error == null) refresh()
        }
    }

    override fun dismissAlert(alert: PendingAlert) = act { it.dismissAlert(alert.id) }
    override fun endMaintenance(id: String) = act { it.endHouseholdMaintenance(id) }
    override fun grantMaintenance(id: String, suspendEscalation: Boolean) = act { it.grantMaintenance(id, suspendEscalation) }
    override fun refuseMaintenance(id: String, block: Boolean) = act { it.refuseMaintenance(id, block) }
    override fun unblockInstaller(installerId: String) = act { it.unblockInstaller(installerId) }
    override fun releaseBox(password: String, done: (String?) -> Unit) = act(done) { it.releaseBox(password) }
    override fun acceptBoxReset(password: String, done: (String?) -> Unit) = act(done) { it.acceptBoxReset(password) }

    override fun changePasswordFromSettings(oldPassword: String, newPassword: String, done: (String?) -> Unit) =
        act(done) { api ->
            // The server ends the other sessions and hands a new refresh token.
            val refreshToken = api.changePassword(oldPassword, newPassword)
            prefs.session?.let { prefs.session = it.copy(refreshToken = refreshToken ?: it.refreshToken) }
        }

    override fun signOut() {
        scope.launch {
            val ending = prefs.session
            runCatching { ApiClient(prefs.serverUrl, ending?.token).logout(ending?.refreshToken) }
            prefs.session = null
            onSignedOut()
        }
    }

    override fun callTablet(tablet: TabletEntry) = startCall(tablet.id, tablet.label)
    override fun callAidant(aidant: AidantInfo) = startCall(aidant.id, aidant.displayName)

    private fun startCall(toId: String, name: String) {
        if (call.value != null) return
        scope.launch {
            val live = CallSession(context)
            try {
                val api = serverApi()
                val started = api.startCall(toId)
                val ongoing = OngoingCall(name, live, started.callId)
                call.value = ongoing
                live.connect(api.livekitUrl, started.token)
                live.setMedia(true)
                // The other side hanging up ends the call here too; a local hang-up ends the wait.
                combine(live.state, call) { s, c -> s.peerSaidBye || c !== ongoing }.first { it }
                end(ongoing, sayBye = false)
            } catch (e: CancellationException) {
                live.close()
                throw e
            } catch (e: Exception) {
                live.close()
                call.value = null
                notice.value = "Appel impossible : ${e.message}"
            }
        }
    }

    /** Raccroche : dit « bye » à l'autre côté, et annule l'appel s'il n'a pas décroché. */
    fun hangUp() {
        val ongoing = call.value ?: return
        scope.launch { end(ongoing, sayBye = true) }
    }

    private suspend fun end(ongoing: OngoingCall, sayBye: Boolean) {
        if (call.value !== ongoing) return
        call.value = null
        val answered = ongoing.call.state.value.remoteIdentities.isNotEmpty()
        if (sayBye) ongoing.call.sendBye()
        ongoing.call.close()
        if (!answered) runCatching { serverApi().cancelCall(ongoing.callId) }
    }

    override fun openCreator() { area.value = HomeArea.TASKS }
    override fun openSensorActions() { area.value = HomeArea.SENSOR_ACTIONS }
    override fun openAgendas() { area.value = HomeArea.AGENDAS }
    override fun openMedia() { area.value = HomeArea.MEDIA }
    override fun openHistory() { area.value = HomeArea.HISTORY }
    override fun openSettings() { area.value = HomeArea.SETTINGS }
    override fun openMyBox() { area.value = HomeArea.MY_BOX }
    override fun closeCreator() = home()
    override fun closeSensorActions() = home()
    override fun closeAgendas() = home()
    override fun closeMedia() = home()
    override fun closeHistory() = home()
    override fun closeSettings() = home()
    override fun closeMyBox() = home()

    private fun home() {
        area.value = null
        refresh()
    }
}
