/*
 * When the Compose effect is disposed, cancels the recorder currently held in shared state, if
 * any.
 */
package fr.alvoro.creator

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class RecorderDisposable(private val recorder: MutableState<AudioRecorder?>) :
    DisposableEffectResult {
    override fun dispose() {
        recorder.value?.cancel()
    }
}
