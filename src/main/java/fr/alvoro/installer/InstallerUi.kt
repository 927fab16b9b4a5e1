package fr.alvoro.installer

import fr.alvoro.core.AppRelease
import fr.alvoro.core.BoxLabel
import fr.alvoro.core.BoxStatus
import fr.alvoro.core.DiagnosticReport
import fr.alvoro.core.HouseholdInfo
import fr.alvoro.core.InstalledHousehold
import fr.alvoro.core.JournalPage
import fr.alvoro.core.MaintenanceInfo
import fr.alvoro.core.PairingSession
import fr.alvoro.core.PendingInvitation
import fr.alvoro.core.TotpSetup
import fr.alvoro.core.WaitingRoomView
import fr.alvoro.core.WifiNetworkInfo
import fr.alvoro.core.WifiState
import fr.alvoro.creator.BoxSensors

/**
 * État d'une session visible de l'utilisateur.
 */
data class InstallerUi(
    val step: InstallStep = InstallStep.LOGIN,
    val busy: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val info: String? = null,
    val serverUrl: String = "",
    val login: String = "",
    val selfInstall: Boolean = false,
    val scanned: String = "",
    val label: BoxLabel? = null,
    val viaBluetooth: Boolean = true,
    val boxUnreachable: Boolean = false,
    val pairing: PairingSession? = null,
    val networks: List<WifiNetworkInfo> = emptyList(),
    val wifi: WifiState = WifiState.Disconnected,
    val installed: InstalledHousehold? = null,
    val diagnostic: DiagnosticReport? = null,
    val maintenance: MaintenanceInfo? = null,
    val invitations: List<PendingInvitation> = emptyList(),
    val renewed: RenewedCode? = null,
    val passwordForced: Boolean = false,
    val maintenanceDiagnostic: DiagnosticReport? = null,
    val accountName: String = "",
    val totpSetup: TotpSetup? = null,
    val boxAccess: String? = null,
    val detailSensorId: String? = null,
    val maintenanceLabelId: String? = null,
    val wifiChange: WifiChangeUi? = null,
    val challenge2fa: Boolean = false,
    val bluetoothSearch: Boolean = false,
    val bluetoothFailed: Boolean = false,
    val households: List<HouseholdInfo> = emptyList(),
    val householdsLoaded: Boolean = false,
    val labelInput: String = "",
    val box: BoxStatus? = null,
    val labelEditable: Boolean = true,
    val pairingCode: String? = null,
    val selectedSsid: String? = null,
    val firmware: String? = null,
    val update: AppRelease? = null,
    val waitingRoom: WaitingRoomView? = null,
    val claim: String? = null,
    val installReport: DiagnosticReport? = null,
    val sensors: BoxSensors? = null,
    val boxContext: String? = null,
    val techJournalPage: JournalPage? = null,
)
