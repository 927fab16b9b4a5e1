/*
 * Runs the updater end to end on a loopback server: a release check, a download that resumes a
 * partly cached file, then a cancelled install. The release route announces a generated 3000-byte
 * file with its size and SHA-256. The file route honours an open "bytes=N-" range with status 206
 * and the tail of the file.
 */
package fr.alvoro.core

import android.app.Activity
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {

    @Test
    fun releaseCheckThenResumedDownloadIsVerifiedAndHandedToTheInstaller() = runBlocking {
        // Values stay in 0..100, below 128, so the server's text body turns each one back into
        // exactly one byte.
        val apk = ByteArray(3000) { (it % 101).toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        LoopbackServer()
            .route("/api/apps/installateur/release") {
                200 to JSONObject().put("available", true).put("versionCode", 99).put("size", apk.size)
                    .put("sha256", sha).put("url", "/files/app.apk").toString()
            }
            .route("/files/app.apk") { c ->
                val from = c.headers["range"]?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                (if (from > 0) 206 else 200) to String(apk.copyOfRange(from, apk.size), Charsets.ISO_8859_1)
            }
            .start().use { server ->
                val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
                AppPrefs(activity).serverUrl = server.url
                File(activity.cacheDir, "update").mkdirs()
                // The first 1000 bytes sit under the name for version 99, so the resumed request
                // must ask for "bytes=1000-".
                File(activity.cacheDir, "update/installateur-99.apk").writeBytes(apk.copyOf(1000))
                AppUpdater.check(activity).join()
                assertTrue(AppUpdater.state.value is AppUpdater.State.Available)
                AppUpdater.installInteractive(activity).join()
                assertTrue(AppUpdater.state.value.toString(), AppUpdater.state.value is AppUpdater.State.Installing)
                assertEquals("bytes=1000-", server.calls.last().headers["range"])
                // Cancelling the install brings the state back to Available.
                AppUpdater.installCancelled()
                assertTrue(AppUpdater.state.value is AppUpdater.State.Available)
            }
    }
}
