/*
 * Displays a LiveKit video track in Compose, or a black box with the same modifier when there is
 * no track. Each track gets its own TextureViewRenderer, which is set up on the room, mirrored if
 * asked and registered to receive frames. When the view leaves composition, it is removed from the
 * track and released.
 */
package fr.alvoro.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

@Composable
fun VideoView(
    room: Room,
    track: VideoTrack?,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
) {
    if (track == null) {
        Box(modifier.background(Color.Black))
        return
    }
    // Une vue neuve par piste : le renderer est lié à la piste à sa création.
    key(track) {
        AndroidView(
            modifier = modifier,
            factory = { ctx ->
                TextureViewRenderer(ctx).also { view ->
                    room.initVideoRenderer(view)          // branche EGL sur le Room
                    // mirror is read only when the view is created, so changing it later does not
                    // affect an existing view for the same track.
                    view.setMirror(mirror)
                    track.addRenderer(view)               // réception des frames
                }
            },
            onRelease = { view ->
                track.removeRenderer(view)
                view.release()
            },
        )
    }
}
