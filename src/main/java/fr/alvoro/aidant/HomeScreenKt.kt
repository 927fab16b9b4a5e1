/*
 * Picks one of three screens from two saved flags; each child receives a callback that clears its
 * own flag, returning to the home content, and rememberSaveable keeps both flags across
 * recomposition and configuration changes.
 */
package fr.alvoro.aidant

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import android.content.res.Configuration
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.alvoro.core.AppUpdateBanner
import fr.alvoro.core.HaaSizes
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.HaaTheme
import fr.alvoro.core.KindColors
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.alvoro.core.AidantInfo
import fr.alvoro.core.BoxOutage
import fr.alvoro.core.BoxStatus
import fr.alvoro.core.MaintenanceRequestItem
import fr.alvoro.core.PendingAlert
import fr.alvoro.core.WaitingRoomView
import fr.alvoro.creator.BoxEscalation

/** Accueil : affiche le journal, l'ajout de tablette ou le contenu d'accueil. */
@Composable
fun HomeScreen(session: AidantSession, footer: @Composable (() -> Unit)? = null) {
    // Le journal remplace l'accueil.
    var showJournal by rememberSaveable { mutableStateOf(false) }
    // L'ajout de tablette remplace l'accueil aussi.
    var showAddTablet by rememberSaveable { mutableStateOf(false) }
    // The journal is tested first, so it wins if both flags are set.
    if (showJournal) {
        JournalScreen(session, onClose = { showJournal = false })
    } else if (showAddTablet) {
        AddTabletFlow(session, onClose = { showAddTablet = false })
    } else {
        // Home content only sets flags to true; clearing them is left to each child's onClose.
        HomeContent(session, footer, onOpenJournal = { showJournal = true }, onAddTablet = { showAddTablet = true })
    }
}

/*
 * Renders the caregiver home screen from an AidantSession. Each session flow is collected into
 * lifecycle-aware state, then a header, a set of section tiles and a block of list items are built
 * as local composable lambdas. The list items come from homeInfo, which receives the State holders
 * themselves together with the hidden-alert store and callbacks. A pending maintenance request is
 * raised as a dialog before any layout. Landscape puts header and tiles in a scrolling left pane
 * beside a lazy list of the items; portrait hands all three to homeList inside one lazy
 * column.
 */
// The home screen: collects the session flows into state, builds the header, tiles and lists,
// and lays them out as two panes in landscape or as a single column otherwise.
@Composable
private fun HomeContent(
	session: AidantSession,
	footer: (@Composable () -> Unit)?,
	onOpenJournal: () -> Unit,
	onAddTablet: () -> Unit,
) {
	// Collection follows the lifecycle, so updates are not gathered while the screen is in the
	// background. The State objects, not their values, are handed on, so each value is read where
	// it is used.
	val tablets = session.tablets.collectAsStateWithLifecycle()
	val alerts = session.alerts.collectAsStateWithLifecycle()
	val history = session.history.collectAsStateWithLifecycle()
	val aidants = session.aidants.collectAsStateWithLifecycle()
	val waitingRoom = session.waitingRoom.collectAsStateWithLifecycle()
	val notice = session.notice.collectAsStateWithLifecycle()
	val serverError = session.serverError.collectAsStateWithLifecycle()
	val connecting = session.connecting.collectAsStateWithLifecycle()
	val pushOk = session.pushOk.collectAsStateWithLifecycle()
	val box = session.box.collectAsStateWithLifecycle()
	val boxOutage = session.boxOutage.collectAsStateWithLifecycle()
	val requests = session.passwordRequests.collectAsStateWithLifecycle()
	val maintenance = session.maintenance.collectAsStateWithLifecycle()
	val scheme = MaterialTheme.colorScheme
	val context = LocalContext.current
	// Dismissed alerts are remembered per account; no account, no store.
	val alertsStore = remember(session.account?.id) {
		session.account?.id?.let { HiddenAlerts(context, it) }
	}
	// Keyed on the store, so switching account reloads the hidden set from the new store. The load
	// runs only when the key changes, not on every recomposition. With no account the set starts
	// empty and nothing is persisted.
	val hiddenAlertIds = remember(alertsStore) { mutableStateOf(alertsStore?.load() ?: emptySet<String>()) }
	// The first tablet currently present, if any.
	val presentTablet = tablets.value.firstOrNull { it.present }
	// Landscape shows the header and tiles beside the lists.
	val wide = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
	// Greeting with a refresh button, the update banner and the connection notices.
	val header: @Composable () -> Unit = {
		Column(verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs)) {
			// The greeting takes all width left over after the button, so a long display name
			// wraps instead of pushing the refresh button off the row.
			Row(verticalAlignment = Alignment.CenterVertically) {
				Text(
					text = "Bonjour ${session.displayName}",
					style = MaterialTheme.typography.headlineSmall,
					modifier = Modifier.weight(1f),
				)
				// The clickable Surface makes the whole circle the touch target; the size comes
				// from HaaSizes.iconButton, and the icon is inset by Xs padding.
				Surface(
					onClick = { session.refresh() },
					modifier = Modifier.size(HaaSizes.iconButton),
					shape = CircleShape,
					color = scheme.surface,
					border = BorderStroke(HaaSizes.hairline, scheme.outlineVariant),
				) {
					Icon(
						imageVector = Icons.Default.Refresh,
						contentDescription = "Actualiser",
						tint = scheme.primary,
						modifier = Modifier.padding(HaaSpacing.xs),
					)
				}
			}
			// The update action is delegated to the session; whether the banner shows is decided
			// inside AppUpdateBanner.
			AppUpdateBanner(onInstall = session::installAppUpdate)
			// A null notice adds no line at all.
			notice.value?.let {
				Text(
					text = it,
					color = scheme.primary,
				)
			}
			// The connecting line and the server error are independent checks, so both can appear
			// at once.
			if (connecting.value) {
				Text(
					text = "⏳ Connexion au serveur…",
					color = scheme.onSurfaceVariant,
				)
			}
			serverError.value?.let {
				Text(
					text = "⚠ $it",
					color = scheme.error,
				)
			}
			// The push status line is shown only for sessions that support calls. pushOk is
			// three-valued, with null meaning registration has not finished.
			if (session.supportsCalls) {
				// State of the push registration: active, unavailable, or still pending.
				when (pushOk.value) {
					true -> Text(
						text = "🔔 Notifications d'appel et d'alerte actives",
						color = scheme.onSurfaceVariant,
						style = MaterialTheme.typography.bodySmall,
					)
					false -> Text(
						text = "⚠ Notifications indisponibles (Firebase non configuré, ou serveur injoignable)",
						color = scheme.onSurfaceVariant,
						style = MaterialTheme.typography.bodySmall,
					)
					null -> Text(
						text = "Enregistrement des notifications…",
						color = scheme.onSurfaceVariant,
						style = MaterialTheme.typography.bodySmall,
					)
				}
			}
		}
	}
	// The section tiles: paired in rows on two columns, one per line otherwise, then the footer.
	val tiles: @Composable (Boolean) -> Unit = { twoColumns ->
		val colors = HaaTheme.colors
		Column(verticalArrangement = Arrangement.spacedBy(HaaSpacing.md)) {
			// A tile carries the reason its area is unavailable, if the session gives one.
			@Composable
			fun tile(
				glyph: String,
				kind: KindColors,
				area: HomeArea,
				title: String,
				subtitle: String,
				open: () -> Unit,
				modifier: Modifier,
			) {
				// The unavailable reason is asked of the session for this tile's area on each
				// composition, so a tile follows changes in availability.
				HomeTile(glyph, kind, title, subtitle, open, modifier, session.unavailableReason(area))
			}
			// Only the landscape pane calls tiles(true), giving five tiles as two pairs plus one
			// full-width tile. The single-column path uses shorter rows.
			if (twoColumns) {
				// Every tile of a row takes the height of the tallest.
				Row(
					modifier = Modifier.height(IntrinsicSize.Min),
					horizontalArrangement = Arrangement.spacedBy(HaaSpacing.md),
					verticalAlignment = Alignment.Top,
				) {
					// Each tile gets weight 1f, so the row splits its width evenly. fillMaxHeight
					// inside the IntrinsicSize.Min row makes both tiles match the taller one.
					tile(
						"✅",
						colors.task,
						HomeArea.TASKS,
						"Tâches",
						"Planning et créateur",
						{ session.openCreator() },
						Modifier.weight(1f).fillMaxHeight(),
					)
					tile(
						"📡",
						colors.question,
						HomeArea.SENSOR_ACTIONS,
						"Action par capteur",
						"Quand un capteur détecte",
						{ session.openSensorActions() },
						Modifier.weight(1f).fillMaxHeight(),
					)
				}
				Row(
					modifier = Modifier.height(IntrinsicSize.Min),
					horizontalArrangement = Arrangement.spacedBy(HaaSpacing.md),
					verticalAlignment = Alignment.Top,
				) {
					tile(
						"📅",
						colors.audio,
						HomeArea.AGENDAS,
						"Agendas",
						"Google et autres",
						{ session.openAgendas() },
						Modifier.weight(1f).fillMaxHeight(),
					)
					tile(
						"🎞️",
						colors.video,
						HomeArea.MEDIA,
						"Médias",
						"Vidéos, audios et modèles",
						{ session.openMedia() },
						Modifier.weight(1f).fillMaxHeight(),
					)
				}
				// With five tiles, settings is left over in two-column mode and spans the full
				// width alone.
				tile(
					"⚙️",
					colors.sub,
					HomeArea.SETTINGS,
					"Réglages",
					"Compte, aidants, boîtier",
					{ session.openSettings() },
					Modifier.fillMaxWidth(),
				)
			} else {
				// Full-width tiles have room for the longer subtitles used for tasks, sensor
				// actions and agendas in this branch.
				tile(
					"✅",
					colors.task,
					HomeArea.TASKS,
					"Tâches",
					"Planning et créateur",
					{ session.openCreator() },
					Modifier.fillMaxWidth(),
				)
				tile(
					"📡",
					colors.question,
					HomeArea.SENSOR_ACTIONS,
					"Action par capteur",
					"Une tâche qui part quand un capteur détecte",
					{ session.openSensorActions() },
					Modifier.fillMaxWidth(),
				)
				tile(
					"📅",
					colors.audio,
					HomeArea.AGENDAS,
					"Agendas",
					"Google et autres : ajout, suppression, affichage",
					{ session.openAgendas() },
					Modifier.fillMaxWidth(),
				)
				// Media and settings stay paired even in the single-column branch, with the same
				// equal-height rule as the two-column rows.
				Row(
					modifier = Modifier.height(IntrinsicSize.Min),
					horizontalArrangement = Arrangement.spacedBy(HaaSpacing.md),
					verticalAlignment = Alignment.Top,
				) {
					tile(
						"🎞️",
						colors.video,
						HomeArea.MEDIA,
						"Médias",
						"Vidéos, audios et modèles",
						{ session.openMedia() },
						Modifier.weight(1f).fillMaxHeight(),
					)
					tile(
						"⚙️",
						colors.sub,
						HomeArea.SETTINGS,
						"Réglages",
						"Compte, aidants, boîtier",
						{ session.openSettings() },
						Modifier.weight(1f).fillMaxHeight(),
					)
				}
			}
			// The footer always comes after the tiles; a null footer adds nothing.
			footer?.invoke()
		}
	}

	// The first pending maintenance request is shown as a dialog.
	maintenance.value.pending.firstOrNull()?.let { request ->
		val decide = remember(session, request) { grantMaintenanceAction(session, request) }
		// Both callbacks are remembered per session and request, so the dialog keeps the same
		// lambdas across recompositions and gets new ones bound to a new request. Only the first
		// pending request is shown; the next appears once it heads the pending list.
		val block = remember(session, request) { refuseMaintenanceAction(session, request) }
		MaintenanceRequestDialog(request, decide, block)
	}

	// An extension lambda on LazyListScope; homeInfo runs on that scope as its receiver.
	val items: LazyListScope.() -> Unit = {
		homeInfo(
			session, presentTablet, maintenance, boxOutage, requests, box, scheme, onAddTablet, tablets, alerts,
			waitingRoom, history, hiddenAlertIds, alertsStore, onOpenJournal, aidants,
		)
	}

	// Orientation is read from the current configuration, so rotating the device switches between
	// the two layouts on recomposition.
	if (wide) {
		Row(modifier = Modifier.fillMaxSize()) {
			// The left pane scrolls on its own with verticalScroll, independently of the lazy list
			// beside it.
			Column(
				modifier = Modifier
					.weight(1f)
					.fillMaxHeight()
					.verticalScroll(rememberScrollState())
					.padding(HaaSpacing.lg),
				verticalArrangement = Arrangement.spacedBy(HaaSpacing.md),
			) {
				header()
				tiles(true)
			}
			// Both panes take weight 1f and split the width in half. The right pane applies the
			// same Lg content padding and Md spacing as the portrait list.
			LazyColumn(
				modifier = Modifier
					.weight(1f)
					.fillMaxHeight(),
				contentPadding = PaddingValues(HaaSpacing.lg),
				verticalArrangement = Arrangement.spacedBy(HaaSpacing.md),
				content = items,
			)
		}
	} else {
		// In portrait a single lazy column holds everything, with the same padding and spacing as
		// the landscape list.
		LazyColumn(
			modifier = Modifier.fillMaxSize(),
			contentPadding = PaddingValues(HaaSpacing.lg),
			verticalArrangement = Arrangement.spacedBy(HaaSpacing.md),
		) {
			// homeList puts the header first, then the items, then the tiles on one column.
			homeList(items, header) { tiles(false) }
		}
	}
}

/*
 * Builds the home screen of an aidant session as a lazy list. Two small helpers turn a maintenance
 * request into a Boolean callback that forwards the request id to the session. homeInfo reads the
 * supplied State values once, while the list is being built, and emits items in a fixed order:
 * maintenance, box, tablets, alerts, escalation history, journal and aidants. homeList places
 * those items between a header item and a final tiles item.
 */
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
    waitingRoom: State<WaitingRoomView?>,
    history: State<List<BoxEscalation>?>,
    hiddenIds: MutableState<Set<String>>,
    hiddenStore: HiddenAlerts?,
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
    item { TabletsHeader() }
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
        val shown = entries.recent(System.currentTimeMillis(), hiddenIds.value).take(HOME_HISTORY_COUNT)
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
    item { AidantsHeader() }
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
