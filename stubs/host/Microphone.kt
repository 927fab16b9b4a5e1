/*
 * Stands in for the phone's microphone: Robolectric's MediaRecorder records nothing, so what the
 * microphone hears is a file of this machine (readied by AppHost's `pick`), written to the
 * recorder's output file when the recording stops. With none, nothing is recorded.
 */
package fr.alvoro.stubs

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        heard()?.copyTo(File(outputPath), overwrite = true)
    }

    companion object {
        /** What the microphone heard during the recording that stops, if anything. */
        var heard: () -> File? = { null }
    }
}
