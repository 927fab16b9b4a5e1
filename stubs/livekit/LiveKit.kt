/*
 * Stands in for LiveKit's entry point and its options (io.livekit.android, from
 * io.livekit:livekit-android): create makes a Room that routes its audio with the handler given in
 * the overrides.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context, overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room(overrides.audioOptions?.audioHandler)
}

data class LiveKitOverrides(val audioOptions: AudioOptions? = null)

data class AudioOptions(val audioHandler: AudioSwitchHandler? = null)
