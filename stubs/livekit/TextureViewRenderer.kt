/*
 * Stands in for LiveKit's video renderer (io.livekit.android.renderer.TextureViewRenderer, from
 * io.livekit:livekit-android, drawn with WebRTC's EGL): a plain view that a video track renders to,
 * mirrored on request. No native surface is held, so release has nothing to free.
 */
package io.livekit.android.renderer

import android.content.Context
import android.view.View

class TextureViewRenderer(context: Context) : View(context) {

    fun setMirror(mirror: Boolean) {
        scaleX = if (mirror) -1f else 1f
    }

    fun release() = Unit
}
