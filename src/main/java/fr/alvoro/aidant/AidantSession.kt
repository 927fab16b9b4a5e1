/*
 * Sets out what the Aidant app's screens can read from a session and what they can ask it to do.
 * Screens observe read-only StateFlow values and call actions back into the session. Each home
 * area has an open call and a matching close call. Optional features such as maintenance, the
 * waiting room, box outages and connection progress have default bodies that return shared idle
 * flows, so a session only overrides what it supports. Slower actions report their result through
 * a done lambda that takes a nullable String.
 */
package fr.alvoro.aidant

import android.app.Activity
import fr.alvoro.core.Account
import fr.alvoro.core.AidantInfo
import fr.alvoro.core.ApiClient
import fr.alvoro.core.AppUpdater
import fr.alvoro.core.BoxOutage
import fr.alvoro.core.BoxStatus
import fr.alvoro.core.PendingAlert
import fr.alvoro.core.WaitingRoomView
import fr.alvoro.creator.BoxEscalation
import fr.alvoro.creator.UnsentKeeper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The session actions and state the Aidant app's screens depend on. */
interface AidantSession {
    val account: Account
    val tablets: StateFlow<List<TabletEntry>>
    val aidants: StateFlow<List<AidantInfo>>

    fun callTablet(tablet: TabletEntry)
    fun callAidant(aidant: AidantInfo)

    val box: StateFlow<BoxStatus>
    val alerts: StateFlow<List<PendingAlert>>
    fun openSensorActions()
    fun closeSensorActions()

    /** Whether this session supports calls; also the default for the backup-password and box Wi-Fi options. */
    val supportsCalls: Boolean get() = true

    /**
     * This is a getter evaluated on each read, so a session that overrides only supportsCalls also
     * changes this value and rememberBackupPassword.
     */
    val canChangeBoxWifi: Boolean get() = supportsCalls

    var boxUrl: String
    val passwordRequests: StateFlow<Int>
    fun openMyBox()
    fun openCreator()
    fun openAgendas()
    fun openMedia()
    fun openHistory()
    fun openSettings()
    fun closeMedia()
    fun closeAgendas()
    fun closeMyBox()
    fun closeCreator()
    fun closeSettings()
    /**
     * Suspends, and its result is the type unsentKeeper takes as its argument; null without a
     * valid session.
     */
    suspend fun creatorAccess(): CreatorAccess?
    fun closeHistory()
    val history: StateFlow<List<BoxEscalation>?>
    /** This device's push/alert status; null until registration has finished. */
    val pushOk: StateFlow<Boolean?>

    /** Runs the interactive app self-update. */
    fun installAppUpdate(activity: Activity) = AppUpdater.installInteractive(activity)

    /** Maintenance requests: no-ops and an idle state by default. */
    fun endMaintenance(id: String) {}
    fun grantMaintenance(id: String, suspendEscalation: Boolean) {}
    fun refuseMaintenance(id: String, block: Boolean) {}
    /**
     * Every session that keeps this default returns the same shared flow, whose value stays the
     * initial MaintenanceState().
     */
    val maintenance: StateFlow<MaintenanceState> get() = noMaintenance
    val waitingRoom: StateFlow<WaitingRoomView?> get() = noWaitingRoom

    /** Unblocks an installer id; a no-op by default. */
    fun unblockInstaller(@Suppress("UNUSED_PARAMETER") installerId: String) {}
    /** Box outage state for this session; none by default. */
    val boxOutage: StateFlow<BoxOutage?> get() = noBoxOutage
    /**
     * Like changePasswordFromSettings and acceptBoxReset, this reports its outcome through done,
     * as a nullable String, instead of returning it.
     */
    fun releaseBox(password: String, done: (String?) -> Unit)
    val notice: StateFlow<String?>
    /** A server error to show, or null. */
    val serverError: StateFlow<String?>
    val connecting: StateFlow<Boolean> get() = neverConnecting

    val rememberBackupPassword: Boolean get() = supportsCalls
    fun refresh()
    fun refreshBox()
    fun dismissAlert(alert: PendingAlert)
    fun changePasswordFromSettings(oldPassword: String, newPassword: String, done: (String?) -> Unit)
    fun acceptBoxReset(password: String, done: (String?) -> Unit)
    val displayName: String
    val offline: Boolean get() = false
    /** Why a home area is unavailable, or null when it is available. */
    fun unavailableReason(area: HomeArea): String? = null
    /** The on-device unsent-list store for a creator access, or null. */
    fun unsentKeeper(access: CreatorAccess): UnsentKeeper? = null

    /** Suspends; the server client of the session. */
    suspend fun serverApi(): ApiClient

    fun signOut()
}

// Default-empty values for sessions without these features: shared instances,
// not rebuilt per access.
private val noMaintenance = MutableStateFlow(MaintenanceState())
/**
 * These are declared as StateFlow, so the default values cannot be changed through these
 * references.
 */
private val neverConnecting: StateFlow<Boolean> = MutableStateFlow(false)
private val noWaitingRoom: StateFlow<WaitingRoomView?> = MutableStateFlow(null)
private val noBoxOutage: StateFlow<BoxOutage?> = MutableStateFlow(null)
