/*
 * Shows the area the session has open: the home, or one of the areas its tiles and cards open.
 * The box areas wait for a box client (resolveBoxLink: home network or server relay) before
 * showing their screen. A call in progress covers every area until it ends.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.VideoView
import fr.alvoro.creator.AgendasScreen
import fr.alvoro.creator.CreatorApi
import fr.alvoro.creator.CreatorScreen
import fr.alvoro.creator.SensorActionsScreen
import fr.alvoro.creator.UnsentKeeper
import kotlinx.coroutines.CancellationException

/** L'aidant : l'accueil ou la zone ouverte, et l'appel en cours par-dessus. */
@Composable
fun AidantAreas(session: LiveAidantSession) {
    val area by session.area.collectAsStateWithLifecycle()
    val call by session.call.collectAsStateWithLifecycle()
    call?.let { return CallPanel(session, it) }
    when (area) {
        null -> HomeScreen(session)
        HomeArea.TASKS -> BoxHost(session, session::closeCreator) { api, unsent, reconnect ->
            CreatorScreen(api, session::closeCreator, onReconnect = reconnect, unsent = unsent)
        }
        HomeArea.SENSOR_ACTIONS -> BoxHost(session, session::closeSensorActions) { api, unsent, reconnect ->
            SensorActionsScreen(api, session::closeSensorActions, onReconnect = reconnect, unsent = unsent)
        }
        HomeArea.AGENDAS -> BoxHost(session, session::closeAgendas) { api, _, _ -> AgendasScreen(api, session::closeAgendas) }
        HomeArea.MEDIA -> MediaHost(session)
        HomeArea.HISTORY -> HistoryScreen(session)
        HomeArea.SETTINGS -> SettingsScreen(session, session::closeSettings)
        HomeArea.MY_BOX -> MyBoxSection(session, session::closeMyBox)
    }
}

/** Joint le boîtier, puis montre [content] ; « reconnect » relance la liaison. */
@Composable
private fun BoxHost(
    session: AidantSession,
    onClose: () -> Unit,
    content: @Composable (CreatorApi, UnsentKeeper?, () -> Unit) -> Unit,
) {
    val context = LocalContext.current
    var attempt by remember { mutableIntStateOf(0) }
    var api by remember { mutableStateOf<CreatorApi?>(null) }
    var unsent by remember { mutableStateOf<UnsentKeeper?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(attempt) {
        message = null
        try {
            api = boxApi(context, session)
            unsent = session.creatorAccess()?.let(session::unsentKeeper)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message = e.message
        }
    }
    val ready = api
    if (ready != null) {
        content(ready, unsent) { api = null; attempt++ }
    } else {
        SectionPage("Connexion au boîtier…", onClose) {
            message?.let {
                Text("⚠ $it", color = MaterialTheme.colorScheme.error)
                Button(onClick = { attempt++ }) { Text("Réessayer") }
            }
        }
    }
}

/** L'appel en cours : qui, où il en est, l'image de l'autre côté et « Raccrocher ». */
@Composable
private fun CallPanel(session: LiveAidantSession, ongoing: OngoingCall) {
    val state by ongoing.call.state.collectAsState()
    Column(
        Modifier.fillMaxSize().padding(HaaSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(HaaSpacing.md),
    ) {
        Text("📞 ${ongoing.name}", style = MaterialTheme.typography.headlineSmall)
        Text(if (state.remoteIdentities.isEmpty()) "Appel en cours… en attente de réponse" else "${ongoing.name} a rejoint l'appel")
        state.remoteVideo?.let { VideoView(ongoing.call.room, it, Modifier.fillMaxWidth().aspectRatio(3f / 4f)) }
        Button(
            onClick = session::hangUp,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Raccrocher") }
    }
}
