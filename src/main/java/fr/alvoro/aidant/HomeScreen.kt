/*
 * Maps kind keys to color sets and draws the home screen's tiles and status dots. A tile shows a
 * badge, a title and a subtitle inside a card. A locked reason dims the tile, swaps its click for
 * a no-op and replaces the subtitle. tabletColor picks a dot color from a tablet entry, and
 * presence wins over any online state.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import fr.alvoro.core.HaaSizes
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.HaaTheme
import fr.alvoro.core.KindColors
import fr.alvoro.creator.HaaCard
import fr.alvoro.creator.KindBadge
import fr.alvoro.core.BoxOutage
import fr.alvoro.core.BoxOutageText
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.alvoro.core.ActiveMaintenance
import fr.alvoro.core.AidantInfo
import fr.alvoro.core.HouseholdClosing
import fr.alvoro.core.WaitingRoomView
import fr.alvoro.creator.BoxEscalation
import java.text.SimpleDateFormat
import java.util.Locale
import java.text.DateFormat
import java.util.Date
import fr.alvoro.core.PendingAlert

// Accueil : hub du poste aidant.

internal val KIND_COLORS: Map<String, KindColors>
    @Composable get() = HaaTheme.colors.let { c ->
        mapOf(
            "voice" to c.audio,
            "text" to c.task,
            "tts" to c.audio,
            "actions" to c.question,
            "media" to c.video,
            "source" to c.sub,
            "share" to c.sub,
            "send" to c.question,
        )
    }

/** Tuile d'accueil : le badge [glyph], le titre et, dessous, le sous-titre.
 *  Si [lockedReason] est fourni, la tuile est grisée, inactive au clic, et
 *  affiche cette raison au lieu du sous-titre. Défaut = null : rendu normal. */
@Composable
internal fun HomeTile(
    glyph: String,
    colors: KindColors,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    lockedReason: String? = null,
) {
    // Half opacity marks the locked state, and it applies to the whole card including its content.
    val tileModifier = if (lockedReason != null) modifier.alpha(0.5f) else modifier
    HaaCard(modifier = tileModifier, onClick = if (lockedReason != null) {
        // The no-op lambda is remembered, so the same instance is kept across recompositions while
        // the tile stays locked.
        remember { {} }
    } else {
        onClick
    }) {
        Column(
            modifier = Modifier
                .padding(HaaSpacing.md)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            KindBadge(colors = colors, glyph = glyph)
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
            )
            // With a reason given, the reason replaces the subtitle. For example, lockedReason
            // "hors-ligne" shows that text and hides the subtitle entirely.
            Text(
                text = lockedReason ?: subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Draws a filled circle sized by HaaSizes.statusDot. Clipping comes before background, so the fill
 * is drawn round rather than square.
 */
@Composable
private fun StatusDot(color: Color) {
    Box(
        modifier = Modifier
            .size(HaaSizes.statusDot)
            .clip(CircleShape)
            .background(color),
    )
}

/** Couleur de la pastille tablette : la présence prime ([presence]), puis
 *  allumée ([success]), hors-ligne ([offline]), inconnu ([unknown]). */
@Composable
internal fun tabletColor(tablet: TabletEntry): Color {
    val colors = HaaTheme.colors
    // The order of checks matters: a present tablet gets the presence color even when online is
    // false. Because online is a nullable Boolean, null matches neither explicit test and falls
    // through to unknown.
    return when {
        tablet.present -> colors.presence
        tablet.online == true -> colors.success
        tablet.online == false -> colors.offline
        else -> colors.unknown
    }
}

/*
 * Renders one box outage as a card, formatting its epoch-millisecond timestamps as short local
 * clock times through a formatter shared by the body text and the start line.
 */
// Card showing a box outage's title, its description and, while it is unresolved,
// the time it started.
@Composable
private fun BoxOutageCard(outage: BoxOutage) {
    val scheme = MaterialTheme.colorScheme
    // Remembered so the same formatter is reused across recompositions; SHORT gives the default
    // locale's brief time style.
    val fmt = remember { DateFormat.getTimeInstance(DateFormat.SHORT) }
    // Any timestamp the text builder hands over is treated as epoch milliseconds and formatted
    // with the shared formatter.
    val text = BoxOutageText.text(outage) { fmt.format(Date(it)) }
    HaaCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(HaaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs),
        ) {
            Text(
                text = BoxOutageText.title(outage.resolved),
                style = MaterialTheme.typography.titleMedium,
                color = if (outage.resolved) scheme.primary else scheme.error,
            )
            Text(text = text, style = MaterialTheme.typography.bodyMedium)
            // Resolved outages skip the start time.
            if (!outage.resolved) {
                Text(
                    "Depuis ${fmt.format(Date(outage.startedAt))}",
                    style = MaterialTheme.typography.bodySmall,
                    color = scheme.onSurfaceVariant,
                )
            }
        }
    }
}

/*
 * Draws, in Compose, the home-screen card for an alert nobody answered: a title in the error
 * colour with the alert's label, an optional detail line, a fixed notice and a row of actions that
 * the caller handles through callbacks.
 */
// Card shown when a pending alert got no answer on the tablet, with its call and seen actions.
@Composable
private fun PendingAlertCard(alert: PendingAlert, onSeen: () -> Unit, onCall: (() -> Unit)?) {
    val scheme = MaterialTheme.colorScheme
    HaaCard(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(HaaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
        ) {
            // trim() drops the trailing space when the label is empty, so "tablette " plus an
            // empty label becomes "tablette".
            Text(
                text = "🚨 Pas de réponse sur la tablette ${alert.label}".trim(),
                style = MaterialTheme.typography.titleMedium,
                color = scheme.error,
            )
            // A detail that is empty or only spaces adds no Text, so the column's spacing leaves
            // no blank gap.
            if (alert.detail.isNotBlank()) {
                Text(alert.detail, style = MaterialTheme.typography.bodyMedium)
            }
            Text(
                "Alerte envoyée aux aidants, personne n'a décroché.",
                style = MaterialTheme.typography.bodySmall,
                color = scheme.onSurfaceVariant,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
                // Passing null for onCall hides the call button, leaving the seen button as the
                // only action.
                if (onCall != null) {
                    Button(onClick = onCall) { namedIcon("call", size = 20); Text("Appeler") }
                }
                OutlinedButton(onClick = onSeen) { namedIcon("check", size = 20); Text("Vu, je m'en occupe") }
            }
        }
    }
}

// ---- Les éléments de la liste d'accueil (homeInfo) ----

/** Titre d'un groupe de la liste d'accueil. */
@Composable
private fun HomeLabel(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium)
}

/** Une ligne : pastille, nom, état, et le bouton d'appel s'il y en a un. */
@Composable
private fun PersonRow(dot: Color, name: String, status: String, onCall: (() -> Unit)?) {
    HaaCard(Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(HaaSpacing.md).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
        ) {
            StatusDot(dot)
            Column(Modifier.weight(1f)) {
                Text(name, style = MaterialTheme.typography.titleSmall)
                Text(status, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (onCall != null) OutlinedButton(onClick = onCall) { namedIcon("call", size = 20); Text("Appeler") }
        }
    }
}

@Composable
internal fun ActiveMaintenanceInfo(active: ActiveMaintenance, state: MaintenanceState, session: AidantSession) {
    // Ending needs the session's id; without it the banner only informs.
    MaintenanceBanner(active, state.session?.let { s -> { session.endMaintenance(s.id) } })
}

@Composable
internal fun BlockedMaintenanceInfo(session: AidantSession, state: MaintenanceState) {
    BlockedInstallersCard(state.blocked) { session.unblockInstaller(it.installerId) }
}

@Composable
internal fun BoxOutageInfo(outage: BoxOutage) = BoxOutageCard(outage)

@Composable
internal fun BackupInfo(session: AidantSession) = BackupBanner(session)

/** La fermeture programmée du foyer, lue sur le serveur ; rien sans fermeture. Un appui ouvre « Mon boîtier ». */
@Composable
internal fun ClosingInfo(session: AidantSession) {
    var closing by remember { mutableStateOf<HouseholdClosing?>(null) }
    LaunchedEffect(session) { closing = runCatching { session.serverApi().householdClosing() }.getOrNull() }
    val c = closing ?: return
    val day = remember(c) { SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date(c.scheduledAt)) }
    HaaCard(Modifier.fillMaxWidth(), onClick = session::openMyBox) {
        Column(Modifier.padding(HaaSpacing.md), verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs)) {
            Text("🏠 Fermeture de la maison prévue le $day", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.error)
            Text("Tu peux l'annuler dans « Mon boîtier ».", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Les demandes de mot de passe oublié des aidants ; elles se traitent dans les réglages. */
@Composable
internal fun MaintenanceRequestsInfo(session: AidantSession, count: Int) {
    HaaCard(Modifier.fillMaxWidth(), onClick = session::openSettings) {
        Column(Modifier.padding(HaaSpacing.md), verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs)) {
            Text("🔑 $count demande(s) de mot de passe", style = MaterialTheme.typography.titleMedium)
            Text("Un aidant a oublié son mot de passe : ouvre Aidants et droits.", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Le boîtier a été réinitialisé : le principal le reprend dans « Mon boîtier ». */
@Composable
internal fun QuarantineInfo(session: AidantSession, scheme: ColorScheme) {
    HaaCard(Modifier.fillMaxWidth(), onClick = session::openMyBox) {
        Column(Modifier.padding(HaaSpacing.md), verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs)) {
            Text("🔒 Boîtier en quarantaine", style = MaterialTheme.typography.titleMedium, color = scheme.error)
            Text("Le boîtier a été réinitialisé : ouvre « Mon boîtier » pour le reprendre.", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun TabletsHeader() = HomeLabel("Tablettes")

@Composable
internal fun AddTabletButton(onAddTablet: () -> Unit) {
    Button(onClick = onAddTablet, modifier = Modifier.fillMaxWidth()) { Text("➕ Ajouter une tablette") }
}

@Composable
internal fun NoTabletInfo() {
    Text("Aucune tablette dans la maison pour le moment.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
internal fun NoPresentTabletInfo(scheme: ColorScheme) {
    Text("Personne n'est devant une tablette en ce moment.", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/** Une tablette : sa pastille, son état, et l'appel quand la session sait appeler. */
@Composable
internal fun TabletTile(
    tablet: TabletEntry,
    presentTablet: TabletEntry?,
    session: AidantSession,
    scheme: ColorScheme,
    waitingRoom: WaitingRoomView?,
) {
    val status = when {
        waitingRoom?.tablet(tablet.id)?.inCall == true -> "En appel"
        tablet.present -> if (tablet.id == presentTablet?.id) "Quelqu'un est devant" else "Présence détectée"
        tablet.online == true -> "En ligne"
        tablet.online == false -> "Hors ligne"
        else -> "État inconnu"
    }
    PersonRow(tabletColor(tablet), tablet.label, status, if (session.supportsCalls) ({ session.callTablet(tablet) }) else null)
}

@Composable
internal fun PresentTabletItem(session: AidantSession, presentTablet: TabletEntry) {
    Button(onClick = { session.callTablet(presentTablet) }, modifier = Modifier.fillMaxWidth()) {
        namedIcon("call", size = 20)
        Text("Appeler « ${presentTablet.label} » : quelqu'un est devant")
    }
}

@Composable
internal fun PendingAlertItem(alert: PendingAlert, session: AidantSession, tablets: List<TabletEntry>) {
    // The call goes to the alert's tablet; a tablet no longer listed gets no call button.
    val tablet = tablets.firstOrNull { it.id == alert.tabletId }
    PendingAlertCard(alert, onSeen = { session.dismissAlert(alert) }, onCall = tablet?.let { { session.callTablet(it) } })
}

@Composable
internal fun HistoryHeader() = HomeLabel("Dernières alertes")

/** Une escalade récente ; la glisser la masque (mémorisé par compte), un appui ouvre l'historique. */
@Composable
internal fun EscalationItem(
    escalation: BoxEscalation,
    hiddenIds: MutableState<Set<String>>,
    hiddenStore: HiddenAlerts?,
    session: AidantSession,
) {
    SwipeableEscalationRow(
        escalation,
        onHide = { hiddenIds.value = hiddenStore?.add(escalation.id) ?: (hiddenIds.value + escalation.id) },
        onClick = session::openHistory,
    )
}

@Composable
internal fun EscalationHistoryLink(session: AidantSession, entries: List<BoxEscalation>) {
    TextButton(onClick = session::openHistory) { Text("Tout l'historique (${entries.size})") }
}

@Composable
internal fun JournalButton(onOpenJournal: () -> Unit) {
    OutlinedButton(onClick = onOpenJournal, modifier = Modifier.fillMaxWidth()) { Text("📖 Journal des réponses") }
}

@Composable
internal fun AidantsHeader() = HomeLabel("Aidants")

@Composable
internal fun NoAidantInfo() {
    Text("Aucun autre aidant pour le moment.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Un aidant de la maison, son état dans la salle d'attente et l'appel. */
@Composable
internal fun AidantItem(aidant: AidantInfo, session: AidantSession, waitingRoom: WaitingRoomView?, scheme: ColorScheme) {
    val seen = waitingRoom?.aidant(aidant.id)
    val colors = HaaTheme.colors
    val (dot, status) = when {
        seen == null -> colors.unknown to "État inconnu"
        seen.inCall -> colors.presence to "En appel"
        seen.online -> colors.success to "En ligne"
        seen.reachable -> scheme.onSurfaceVariant to "Joignable par notification"
        else -> colors.offline to "Hors ligne"
    }
    PersonRow(dot, aidant.displayName.ifBlank { aidant.login }, status, if (session.supportsCalls) ({ session.callAidant(aidant) }) else null)
}
