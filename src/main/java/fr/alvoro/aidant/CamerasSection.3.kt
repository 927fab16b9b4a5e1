/*
 * Shows a live view of one box camera on a section page. An effect keyed on the camera id asks the
 * API to start the camera, creates and connects a CallSession, then sends a heartbeat every eight
 * seconds until it is cancelled or the server answers 404. The page reads the call's state flow to
 * draw the remote video and shows status or error text. Cleanup comes from two places: the
 * effect's finally block ends the server session and disconnects, and the disposable effect
 * disconnects the call held in state.
 */
package fr.alvoro.aidant

import android.content.Context
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import fr.alvoro.core.ApiException
import fr.alvoro.core.CallSession
import fr.alvoro.core.VideoView
import fr.alvoro.creator.BoxCamera
import fr.alvoro.creator.CreatorApi
import fr.alvoro.creator.cameraStartMessage
import fr.alvoro.creator.creatorMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// Starts the camera, connects the call, keeps a heartbeat going and shows the remote video.
@Composable
private fun CameraPlayer(api: CreatorApi, camera: BoxCamera, onClose: () -> Unit) {
    val context: Context = LocalContext.current
    // Kept in state so the page recomposes and shows video once the call exists.
    var call by remember { mutableStateOf<CallSession?>(null) }
    // A non-null message replaces the waiting text, and it is cleared once connect returns.
    var message by remember { mutableStateOf<String?>("\u23f3 Ouverture de la cam\u00e9ra\u2026") }
    var failed by remember { mutableStateOf(false) }

    // A new camera id cancels this coroutine, which runs the cleanup in finally before the effect
    // restarts.
    LaunchedEffect(camera.id) {
        // Declared outside try so that finally can clean up whatever was created before a failure.
        var sessionId: String? = null
        var live: CallSession? = null
        try {
            val start = api.startCamera(camera.id)
            sessionId = start.sessionId
            live = CallSession(context)
            call = live
            live.connect(start.url, start.token)
            message = null
            while (isActive) {
                // The first heartbeat goes out only eight seconds after connecting.
                delay(8000L)
                try {
                    api.cameraHeartbeat(start.sessionId)
                } catch (e: ApiException) {
                    // A missing session ends the stream; other heartbeat errors are ignored.
                    if (e.code == 404) throw e
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not shown as a failure.
            throw e
        } catch (e: Exception) {
            failed = true
            message = if (e is ApiException) cameraStartMessage(e) else creatorMessage(e)
        } finally {
            // NonCancellable lets the suspending end-session call finish while the scope is
            // cancelled.
            withContext(NonCancellable) { closeCameraPlayer(sessionId, live, api) }
        }
    }

    DisposableEffect(Unit) {
        // Reading the delegated state gives the call current when the composable leaves, not the
        // one at first composition.
        onDispose { disposeCameraPlayer(call) }
    }

    SectionPage("\ud83d\udcf9 " + camera.name, onClose) {
        // Null until a call exists; otherwise it collects the call's state flow.
        val state = call?.state?.collectAsState()?.value
        val room = call?.room
        if (room != null && state?.remoteVideo != null) {
            VideoView(room, state.remoteVideo, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        }
        message?.let {
            Text(
                if (failed) "\u26a0 $it" else it,
                color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
        }
        // Shown only after a successful connect while no remote video has arrived yet.
        if (!failed && message == null && state?.remoteVideo == null) {
            Text("\u23f3 En attente de l'image\u2026")
        }
        OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
            Text(if (failed) "Retour" else "Fermer")
        }
        Text(
            "La tablette de la pi\u00e8ce affiche que tu regardes. Rien n'est enregistr\u00e9.",
            fontSize = 12.sp,
        )
    }
}

private suspend fun closeCameraPlayer(sessionId: String?, call: CallSession?, api: CreatorApi) {
    // Ending the session is best effort, and its errors are swallowed so that the disconnect still
    // runs.
    sessionId?.let { try { api.endCameraSession(it) } catch (_: Exception) {} }
    call?.disconnect()
}

private fun disposeCameraPlayer(call: CallSession?) {
    call?.disconnect()
}
