/*
 * Checks the core's pure rules and JsonHttp's error mapping: typing a box label, parsing and
 * resuming a release, the retry decision, HTTP errors, and when an aidant may be called. Only the
 * JsonHttp test runs a loopback server; the others call the functions directly.
 */
package fr.alvoro.core

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    @Test
    fun boxLabelCheckCharacterCatchesATypo() {
        val secret = "ABCDEFGHJKLMNPQRSTUV"
        val printed = BoxLabel.printedSecret(secret)
        val typed = printed.replace("-", "")
        // The label id may be typed in lower case with a dash, and the secret as printed with
        // dashes; both come back in their plain form.
        assertEquals(BoxLabel(labelId = "K7P2QX9M", secret = secret), BoxLabel.fromManual("k7p2-qx9m", printed))
        // Changing only the last character, to 'B' if it was 'A' and to 'A' otherwise, always
        // gives a different string.
        val wrong = typed.dropLast(1) + (if (typed.last() == 'A') 'B' else 'A')
        assertTrue(BoxLabel.hasTypo(wrong))
        assertFalse(BoxLabel.hasTypo(typed))
        assertNull(BoxLabel.fromManual("K7P2QX9M", wrong))
        assertNull(BoxLabel.fromManual("K7P2QX9", secret))
    }

    @Test
    fun releaseRulesRejectBadFieldsAndResumeOnlyAShortFile() {
        // Upper-case hex of 64 characters; the parsed release keeps it lower-cased.
        val sha = "AB".repeat(32)
        val json = JSONObject().put("available", true).put("versionCode", 7).put("size", 100)
            .put("sha256", sha).put("url", "/dl/app.apk")
        val release = AppUpdateRules.parseRelease("maison", json)!!
        assertEquals("7", release.versionName)
        assertEquals(sha.lowercase(), release.sha256)
        // A full URL is refused; only a path on the same server, like "/dl/app.apk", is accepted.
        assertNull(AppUpdateRules.parseRelease("maison", JSONObject(json.toString()).put("url", "https://x/app.apk")))
        assertNull(AppUpdateRules.parseRelease("maison", JSONObject(json.toString()).put("available", false)))
        assertTrue(AppUpdateRules.isNewer(release, 6))
        assertFalse(AppUpdateRules.isNewer(release, 7))
        // A cached file holding 40 of 100 bytes resumes at 40; one already at the full size starts
        // again from 0.
        assertEquals(40L, AppUpdateRules.resumeFrom(40, release))
        assertEquals(0L, AppUpdateRules.resumeFrom(100, release))
        assertEquals("maison", AppUpdateRules.appIdFor("fr.alvoro.app.debug"))
        // The base's trailing slash and the path's leading slash join into one.
        assertEquals("http://h/dl/app.apk", AppUpdateRules.downloadUrl("http://h/", release))
    }

    @Test
    fun retryOnlyWithinPatienceAndNeverReplaysADeliveredMutation() {
        val timeout: IOException = SocketTimeoutException()
        assertTrue(shouldRetry("GET", timeout, 0, 10_000, 2_000))
        assertFalse(shouldRetry("GET", timeout, 8_000, 10_000, 2_000))
        // A timeout after a POST may come after its delivery, so it is not replayed; a refused
        // connection means the POST never left, so it may be.
        assertFalse(shouldRetry("POST", timeout, 0, 10_000, 2_000))
        assertTrue(shouldRetry("POST", ConnectException(), 0, 10_000, 2_000))
    }

    @Test
    fun jsonHttpMapsErrorBodiesAndAnUnreachableServer() = runBlocking {
        LoopbackServer()
            .route("/busy") { 409 to """{"error":"busy","reason":"box_unreachable"}""" }
            .route("/down") { 503 to "not json" }
            .route("/ok") { c -> 200 to JSONObject().put("auth", c.headers["authorization"]).toString() }
            .start().use { server ->
                val http = JsonHttp(server.url, "t0k")
                assertEquals("Bearer t0k", http.request("GET", "/ok").getString("auth"))
                val busy = failure { http.request("POST", "/busy") }
                // The body's "error" gives both message and errorCode, and reason
                // "box_unreachable" sets boxUnreachable but not unreachable.
                assertEquals("busy", busy.message)
                assertEquals("busy", busy.errorCode)
                assertTrue(busy.boxUnreachable)
                assertFalse(busy.unreachable)
                val down = failure { http.request("GET", "/down") }
                // A non-JSON 503 falls back to "Erreur" plus the status and counts as unreachable.
                assertEquals("Erreur 503", down.message)
                assertTrue(down.unreachable)
                server.close()
                // Once the server is closed, the connection failure carries code 0.
                assertEquals(0, failure { http.request("GET", "/ok") }.code)
                assertEquals("Adresse invalide", failure { JsonHttp("boîtier sans adresse", null).request("GET", "/ok") }.message)
            }
    }

    @Test
    fun anOnlineAidantIsCalledWithoutAPhoneButNotInACall() {
        val online = WaitingAidant("marie", "Marie", online = true, inCall = false, reachable = false)
        assertTrue(WaitingRoomText.canCall(online))
        assertFalse(WaitingRoomText.canCall(online.copy(inCall = true)))
        assertFalse(WaitingRoomText.canCall(online.copy(online = false)))
        // Offline but reachable by phone is still callable.
        assertTrue(WaitingRoomText.canCall(online.copy(online = false, reachable = true)))
    }

    private suspend fun failure(block: suspend () -> Unit): ApiException {
        try {
            block()
        } catch (e: ApiException) {
            return e
        }
        // fail always throws, but the compiler cannot see that, so the throw lets the function end
        // without a return.
        fail("no ApiException")
        throw AssertionError()
    }
}
