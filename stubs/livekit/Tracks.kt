/*
 * Stands in for LiveKit's tracks (io.livekit.android.room.track, from io.livekit:livekit-android,
 * whose video comes from WebRTC's native libraries): a track is known by its name and source; a
 * video track keeps the renderers that show it, and the local camera track switches between the
 * front and back cameras.
 */
package io.livekit.android.room.track

import io.livekit.android.renderer.TextureViewRenderer
import java.util.concurrent.CopyOnWriteArraySet

open class Track internal constructor(val name: String) {
    enum class Source { CAMERA, MICROPHONE }
}

open class VideoTrack internal constructor(name: String) : Track(name) {
    private val renderers = CopyOnWriteArraySet<TextureViewRenderer>()

    fun addRenderer(renderer: TextureViewRenderer) {
        renderers += renderer
    }

    fun removeRenderer(renderer: TextureViewRenderer) {
        renderers -= renderer
    }
}

class LocalVideoTrack internal constructor(name: String) : VideoTrack(name) {
    @Volatile
    private var front = true

    fun switchCamera() {
        front = !front
    }
}

class TrackPublication internal constructor(val track: Track?)
