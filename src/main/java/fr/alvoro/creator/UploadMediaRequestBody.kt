/*
 * Sends media as an OkHttp body with a caller-given MIME type and length. It opens a fresh stream,
 * copies it in 64 KiB chunks and reports the cumulative byte count after every chunk.
 */
package fr.alvoro.creator

import java.io.InputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class UploadMediaRequestBody(
    private val mime: String,
    private val length: Long,
    private val open: () -> InputStream,
    private val onProgress: (Long) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType = mime.toMediaType()

    override fun contentLength(): Long = length

    override fun writeTo(sink: BufferedSink) {
        open().use { input ->
            val buffer = ByteArray(64 * 1024)
            var written = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sink.write(buffer, 0, read)
                written += read
                // The callback gets the running total, not the chunk size: for example 65536 and
                // then 131072 after two full chunks.
                onProgress(written)
            }
        }
    }
}
