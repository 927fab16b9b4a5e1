/*
 * Records one microphone clip per instance into a timestamped .m4a file under the app cache.
 * Construction fixes the target file and creates the recorder; start configures and launches it,
 * and level can be polled while it runs. Either stop or cancel ends the session by releasing the
 * recorder, so each new clip needs a new instance.
 */
package fr.alvoro.creator

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.IOException

/**
 * Enregistrement audio dans un fichier privé (`cacheDir/capture`), jamais la galerie.
 *
 * `MediaRecorder` → `.m4a` AAC. Pendant l'enregistrement, [level] donne le niveau micro.
 *
 * La permission RECORD_AUDIO doit être accordée avant [start] ; `MediaRecorder` n'étant pas
 * thread-safe, les appels de cycle de vie se font depuis un même thread.
 */
class AudioRecorder(context: Context) {
    /** Le clip capturé — rempli à [stop], vide tant qu'on n'a pas terminé. */
    val file: File
    private val recorder: MediaRecorder
    private var running = false

    init {
        val dir = File(context.cacheDir, "capture").apply { mkdirs() }
        file = File(dir, recordingName("audio", System.currentTimeMillis(), "m4a"))
        // Constructeur avec Context à partir de l'API 31, l'ancien constructeur sinon.
        @Suppress("DEPRECATION")
        recorder = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
    }

    /** Démarre l'enregistrement. Throws si MediaRecorder échoue. */
    @Throws(IOException::class)
    fun start() {
        // MediaRecorder needs the source, format, encoder and output file set in this order before
        // prepare, and prepare must come before start.
        recorder.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(96_000)
            setAudioSamplingRate(44_100)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
        // Set only after start succeeds, so level and stop never touch a recorder that failed to
        // start.
        running = true
    }

    /** Amplitude micro instantanée 0..32767, pour animer la barre de niveau pendant l'enregistrement. */
    fun level(): Int = if (running) runCatching { recorder.maxAmplitude }.getOrDefault(0) else 0

    /** Finalise la capture. Renvoie le clip, ou null si l'enregistrement a échoué / est vide. */
    fun stop(): File? {
        // MediaRecorder.stop throws when no valid data was captured; that failure makes ok false,
        // so stop returns null.
        val ok = runCatching { if (running) recorder.stop(); true }.getOrDefault(false)
        running = false
        recorder.release()
        return if (ok && file.length() > 0) file else null
    }

    /** Interrompt et jette le clip. */
    fun cancel() {
        runCatching { if (running) recorder.stop() }
        running = false
        runCatching { recorder.release() }
        file.delete()
    }
}
