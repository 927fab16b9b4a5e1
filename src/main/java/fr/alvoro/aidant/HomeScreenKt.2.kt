/*
 * Renders the caregiver home screen from an AidantSession. Each session flow is collected into
 * lifecycle-aware state, then a header, a set of section tiles and a block of list items are built
 * as local composable lambdas. The list items come from homeInfo, which receives the State holders
 * themselves together with the hidden-alert store and callbacks. A pending maintenance request is
 * raised as a dialog before any layout. Landscape puts header and tiles in a scrolling left pane
 * beside a lazy list of the items; portrait hands all three to homeTabletsList inside one lazy
 * column.
 */
package fr.alvoro.aidant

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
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
		Column(verticalArrangement = Arrangement.spacedBy(HaaSpacing.Xs)) {
			// The greeting takes all width left over after the button, so a long display name
			// wraps instead of pushing the refresh button off the row.
			Row(verticalAlignment = Alignment.CenterVertically) {
				Text(
					text = "Bonjour ${session.displayName}",
					style = MaterialTheme.typography.headlineSmall,
					modifier = Modifier.weight(1f),
				)
				// The clickable Surface makes the whole circle the touch target; the size comes
				// from HaaSizes.IconButton, and the icon is inset by Xs padding.
				Surface(
					onClick = { session.refresh() },
					modifier = Modifier.size(HaaSizes.IconButton),
					shape = CircleShape,
					color = scheme.surface,
					border = BorderStroke(HaaSizes.Hairline, scheme.outlineVariant),
				) {
					Icon(
						imageVector = Icons.Default.Refresh,
						contentDescription = "Actualiser",
						tint = scheme.primary,
						modifier = Modifier.padding(HaaSpacing.Xs),
					)
				}
			}
			// The update action is delegated to the session; whether the banner shows is decided
			// inside AppUpdateBanner.
			AppUpdateBanner(onUpdate = session::openUpdate)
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
		Column(verticalArrangement = Arrangement.spacedBy(HaaSpacing.Md)) {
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
					horizontalArrangement = Arrangement.spacedBy(HaaSpacing.Md),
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
					horizontalArrangement = Arrangement.spacedBy(HaaSpacing.Md),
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
					horizontalArrangement = Arrangement.spacedBy(HaaSpacing.Md),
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
		val decide = remember(session, request) { { granted: Boolean -> onRequestDecision(session, request, granted) } }
		// Both callbacks are remembered per session and request, so the dialog keeps the same
		// lambdas across recompositions and gets new ones bound to a new request. Only the first
		// pending request is shown; the next appears once it heads the pending list.
		val block = remember(session, request) { { block: Boolean -> onBlockRequest(session, request, block) } }
		MaintenanceRequestDialog(request, decide, block)
	}

	// An extension lambda on LazyListScope; homeInfo takes the scope as its last argument, passed
	// explicitly as this.
	val items: LazyListScope.() -> Unit = {
		homeInfo(
			session, presentTablet, maintenance, boxOutage, requests, box, scheme, onAddTablet, tablets, alerts,
			waitingRoom, history, hiddenAlertIds, alertsStore, onOpenJournal, aidants, this,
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
					.padding(HaaSpacing.Lg),
				verticalArrangement = Arrangement.spacedBy(HaaSpacing.Md),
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
				contentPadding = PaddingValues(HaaSpacing.Lg),
				verticalArrangement = Arrangement.spacedBy(HaaSpacing.Md),
				content = items,
			)
		}
	} else {
		// In portrait a single lazy column holds everything, with the same padding and spacing as
		// the landscape list.
		LazyColumn(
			modifier = Modifier.fillMaxSize(),
			contentPadding = PaddingValues(HaaSpacing.Lg),
			verticalArrangement = Arrangement.spacedBy(HaaSpacing.Md),
		) {
			// homeTabletsList receives the item builder, the header and the tile lambda along with
			// this scope; tiles is passed uncalled, so homeTabletsList decides how it is invoked.
			homeTabletsList(items, header, tiles, this)
		}
	}
}
