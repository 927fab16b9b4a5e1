/*
 * Stands in for LiveKit's audio routing handler (io.livekit.android.audio.AudioSwitchHandler, from
 * io.livekit:livekit-android): while its room is connected it runs the real AudioSwitch
 * (com.twilio:audioswitch), which picks the first available device of preferredDeviceList.
 */
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch

class AudioSwitchHandler(private val context: Context) {

    /** Devices in order of preference; null keeps AudioSwitch's own order. */
    var preferredDeviceList: List<Class<out AudioDevice>>? = null

    private var audioSwitch: AudioSwitch? = null

    internal fun start() {
        if (audioSwitch != null) return
        val list = preferredDeviceList
        audioSwitch = (if (list == null) AudioSwitch(context) else AudioSwitch(context, preferredDeviceList = list)).apply {
            start { _, _ -> }
            activate()
        }
    }

    internal fun stop() {
        audioSwitch?.apply {
            deactivate()
            stop()
        }
        audioSwitch = null
    }
}
