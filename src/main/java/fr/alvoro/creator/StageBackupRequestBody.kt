/*
 * Streams a backup as an octet-stream body whose declared length is supplied by the caller,
 * opening a fresh input stream on each write.
 */
package fr.alvoro.creator

import java.io.InputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

internal class StageBackupRequestBody(
    private val length: Long,
    private val open: () -> InputStream,
) : RequestBody() {
    override fun contentType(): MediaType? = "application/octet-stream".toMediaType()

    override fun contentLength(): Long = length

    override fun writeTo(sink: BufferedSink) {
        // A new stream per write lets OkHttp write the body more than once on retry, and use
        // closes it afterwards.
        open().use { input -> sink.writeAll(input.source()) }
    }
}
