/*
 * Runs one media upload through CreatorApi and mirrors it into Compose state: upload moves from
 * Sending to Done or Failed. On success, cleanup runs, the retry and abandon actions are cleared,
 * and the latest uploaded callback receives the item.
 */
package fr.alvoro.creator

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.InputStream
import java.util.concurrent.CancellationException

internal suspend fun mediaAdderSendAttempt(
    size: Long,
    api: CreatorApi,
    mime: String,
    name: String,
    open: () -> InputStream,
    cleanup: () -> Unit,
    message: MutableState<String?>,
    upload: MutableState<UploadState>,
    retry: MutableState<(() -> Unit)?>,
    abandon: MutableState<(() -> Unit)?>,
    latestUploaded: State<(MediaItem) -> Unit>,
) {
    message.value = null
    upload.value = UploadState.Sending(0L, size)
    // Keeps the last reported byte count across progress callbacks so updates can be throttled.
    var lastShown = 0L
    try {
        val item = api.uploadMedia(
            mime,
            name,
            size,
            { sent ->
                // Refresh progress every 1% (at least 256 KiB) and once the upload is complete
                val step = maxOf(size / 100, 256 * 1024L)
                // For example, at a size of 10 MiB, 1% is 104857 bytes, so the step becomes
                // 262144; reaching the full size always reports.
                if (sent - lastShown >= step || (size > 0 && sent >= size)) {
                    lastShown = sent
                    upload.value = UploadState.Sending(sent, size)
                }
            },
            open,
        )
        cleanup()
        retry.value = null
        abandon.value = null
        upload.value = UploadState.Done(item.kind, item.filename)
        latestUploaded.value(item)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as a failed upload.
        throw e
    } catch (e: Exception) {
        upload.value = UploadState.Failed(creatorMessage(e))
    }
}
