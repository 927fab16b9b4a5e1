/*
 * Decodes the first audio track of a media URI with MediaExtractor feeding MediaCodec, and reduces
 * the decoded output, read as little-endian 16-bit samples, to a list of per-block absolute peaks.
 * Each loop pass queues at most one compressed sample and drains at most one output buffer into
 * the running block. The codec and extractor are always released; cancellation propagates, while
 * other failures or empty output yield null.
 */
package fr.alvoro.creator

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Nombre maximal de crêtes conservées. */
private const val MAX_PEAKS = 60000

/**
 * Counted in raw shorts, so interleaved channels share a block: for stereo, 4096 shorts cover 2048
 * frames.
 */
private const val BLOCK = 4096
/**
 * Used for both dequeue calls, so each pass waits at most 10 ms and the loop polls instead of
 * blocking.
 */
private const val TIMEOUT_US = 10_000L

/**
 * Décode l'audio d'un média et renvoie une liste de crêtes (valeur absolue max
 * par bloc de [BLOCK] échantillons). Retourne `null` si aucune piste audio n'est
 * trouvée ou si le décodage échoue.
 *
 * Exécute en `Dispatchers.IO`. [headers] est transmis à `MediaExtractor`. Le
 * décodage ne couvre que les formats supportés par MediaCodec.
 */
suspend fun loadAmplitudes(
    context: Context,
    uri: Uri,
    headers: Map<String, String> = emptyMap(),
): List<Int>? = withContext(Dispatchers.IO) {
    val extractor = MediaExtractor()
    var codec: MediaCodec? = null
    try {
        extractor.setDataSource(context, uri, headers)

        var trackIndex = -1
        for (i in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith("audio/") == true) { trackIndex = i; break }
        }
        if (trackIndex < 0) return@withContext null

        extractor.selectTrack(trackIndex)
        val format = extractor.getTrackFormat(trackIndex)
        val mime = format.getString(MediaFormat.KEY_MIME)!!
        val dec = MediaCodec.createDecoderByType(mime).also { codec = it }
        dec.configure(format, null, null, 0)
        dec.start()

        val peaks = mutableListOf<Int>()
        var blockMax = 0
        var inCount = 0
        val info = MediaCodec.BufferInfo()
        var sawInputEos = false
        var sawOutputEos = false

        fun flushPeak() {
            peaks.add(blockMax); blockMax = 0; inCount = 0
        }

        // Stops at decoder end of stream or once MAX_PEAKS is reached, so long media is truncated.
        while (!sawOutputEos && peaks.size < MAX_PEAKS) {
            // Checked every pass so cancellation interrupts decoding between buffers.
            coroutineContext.ensureActive()

            if (!sawInputEos) {
                val inIx = dec.dequeueInputBuffer(TIMEOUT_US)
                if (inIx >= 0) {
                    val buf = dec.getInputBuffer(inIx)!!
                    val size = extractor.readSampleData(buf, 0)
                    // A negative size means the extractor is exhausted; an empty buffer flagged
                    // end of stream lets the decoder drain its remaining output.
                    if (size < 0) {
                        dec.queueInputBuffer(inIx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        sawInputEos = true
                    } else {
                        dec.queueInputBuffer(inIx, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }

            val outIx = dec.dequeueOutputBuffer(info, TIMEOUT_US)
            if (outIx >= 0) {
                val buf = dec.getOutputBuffer(outIx)!!
                val shorts = buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                while (shorts.hasRemaining()) {
                    blockMax = max(blockMax, abs(shorts.get().toInt()))
                    inCount++
                    if (inCount == BLOCK) flushPeak()
                }
                // A partial block is flushed at the end of each buffer, so peaks never span
                // buffers: a 5000-short buffer yields peaks over 4096 and 904 samples.
                if (inCount > 0) flushPeak()
                dec.releaseOutputBuffer(outIx, false)
                // Tested after the samples are consumed, so the last buffer still contributes
                // peaks.
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) sawOutputEos = true
            }
            // INFO_OUTPUT_FORMAT_CHANGED / TRY_AGAIN_LATER : on réessaie au tour suivant.
        }

        peaks.takeIf { it.isNotEmpty() }
    } catch (e: CancellationException) {
        // Rethrown ahead of the generic catch so cancellation is not turned into a null result.
        throw e
    } catch (e: Exception) {
        null
    } finally {
        // Each call is wrapped separately so a failing stop still lets release run; codec is null
        // if decoder creation failed.
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        runCatching { extractor.release() }
    }
}
