/*
 * Builds the home screen of an aidant session as a lazy list. Two small helpers turn a maintenance
 * request into a Boolean callback that forwards the request id to the session. homeInfo reads the
 * supplied State values once, while the list is being built, and emits items in a fixed order:
 * maintenance, box, tablets, alerts, escalation history, journal and aidants. homeList places
 * those items between a header item and a final tiles item.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.alvoro.core.AidantInfo
import fr.alvoro.core.BoxOutage
import fr.alvoro.core.BoxStatus
import fr.alvoro.core.MaintenanceRequestItem
import fr.alvoro.core.PendingAlert
import fr.alvoro.core.WaitingRoomView
import fr.alvoro.creator.BoxEscalation

// Grants a pending maintenance request, optionally suspending escalation.
internal fun grantMaintenanceAction(
    session: AidantSession,
    request: MaintenanceRequestItem,
): (Boolean) -> Unit = { suspendEscalation ->
    session.grantMaintenance(request.id, suspendEscalation)
}

// Refuses a pending maintenance request, optionally blocking further ones.
internal fun refuseMaintenanceAction(
    session: AidantSession,
    request: MaintenanceRequestItem,
): (Boolean) -> Unit = { block ->
    session.refuseMaintenance(request.id, block)
}

// Fills the home list: maintenance, box state, tablets, alerts, escalation
// history, response journal and aidants.
internal fun LazyListScope.homeInfo(
    session: AidantSession,
    presentTablet: TabletEntry?,
    maintenance: State<MaintenanceState>,
    boxOutage: State<BoxOutage?>,
    requests: State<Int>,
    box: State<BoxStatus?>,
    scheme: ColorScheme,
    onAddTablet: () -> Unit,
    tablets: State<List<TabletEntry>>,
    alerts: State<List<PendingAlert>>,
    waitingRoom: State<WaitingRoomView>,
    history: State<List<BoxEscalation>?>,
    hiddenIds: MutableState<Set<String>>,
    hiddenStore: HiddenAlerts,
    onOpenJournal: () -> Unit,
    aidants: State<List<AidantInfo>>,
) {
    // Only a running maintenance gets its panel; the composable also receives the whole state.
    val active = maintenance.value.active
    if (active != null) {
        item(key = "maintenance-en-cours") {
            ActiveMaintenanceInfo(active, maintenance.value, session)
        }
    }
    // Blocked maintenance requests are listed only when at least one exists.
    if (maintenance.value.blocked.isNotEmpty()) {
        item(key = "maintenance-bloquees") {
            BlockedMaintenanceInfo(session, maintenance.value)
        }
    }
    val outage = boxOutage.value
    if (outage != null) {
        item(key = "panne-boitier") { BoxOutageInfo(outage) }
    }
    // Backup and closing items are always emitted, with fixed keys.
    item(key = "sauvegarde") { BackupInfo(session) }
    item(key = "fermeture") { ClosingInfo(session) }
    // Only a positive pending-request count shows the requests item, which receives that count.
    if (requests.value > 0) {
        item { MaintenanceRequestsInfo(session, requests.value) }
    }
    // The state must equal "quarantine" exactly; a null box status skips this item.
    if (box.value?.state == "quarantine") {
        item { QuarantineInfo(session, scheme) }
    }
    item { ActionsItemContent() }
    // A null account fails the role check, so the add-tablet button also needs call support.
    if (session.supportsCalls && session.account?.role == "principal") {
        item(key = "ajouter-tablette") { AddTabletButton(onAddTablet) }
    }
    // With no tablets only NoTabletInfo shows. Otherwise, with call support, pending alerts win
    // over the no-present-tablet notice.
    if (tablets.value.isEmpty()) {
        item { NoTabletInfo() }
    } else if (session.supportsCalls) {
        if (alerts.value.isNotEmpty()) {
            items(alerts.value, key = { "alerte-${it.id}" }) { alert ->
                PendingAlertItem(alert, session, tablets.value)
            }
        } else if (presentTablet == null) {
            item { NoPresentTabletInfo(scheme) }
        }
    }
    // Each keyed item type uses its own prefix, so equal ids from tablets, alerts, escalations and
    // aidants never clash.
    items(tablets.value, key = { "tablette-${it.id}" }) { t ->
        TabletTile(t, presentTablet, session, scheme, waitingRoom.value)
    }
    if (presentTablet != null && session.supportsCalls) {
        item { PresentTabletItem(session, presentTablet) }
    }
    // takeIf turns an empty list into null, so null and empty history both skip the whole section,
    // including the link.
    val entries = history.value?.takeIf { it.isNotEmpty() }
    if (entries != null) {
        // At most four recent escalations that were not hidden.
        val shown = recent(entries, System.currentTimeMillis(), hiddenIds.value).take(4)
        // The header depends on the filtered list, but the link below still gets all entries, even
        // when every one is hidden.
        if (shown.isNotEmpty()) {
            item { HistoryHeader() }
        }
        items(shown, key = { "historique-${it.id}" }) { escalation ->
            EscalationItem(escalation, hiddenIds, hiddenStore, session)
        }
        item { EscalationHistoryLink(session, entries) }
    }
    // The comparison with true treats a null account as lacking "journal".
    if (session.account?.has("journal") == true) {
        item(key = "journal-reponses") { JournalButton(onOpenJournal) }
    }
    item { UseItemContent() }
    // An empty list adds no aidant items below, so no else branch is needed.
    if (aidants.value.isEmpty()) {
        item { NoAidantInfo() }
    }
    items(aidants.value, key = { "aidant-${it.id}" }) { aidant ->
        AidantItem(aidant, session, waitingRoom.value, scheme)
    }
}

// Content of the home LazyColumn: header, then the info items, then the tiles.
internal fun LazyListScope.homeList(
    info: LazyListScope.() -> Unit,
    header: @Composable () -> Unit,
    tiles: @Composable LazyItemScope.() -> Unit,
) {
    // The header is always the first item, and tiles is always the last, after every info item.
    item { header() }
    info()
    item { tiles() }
}
