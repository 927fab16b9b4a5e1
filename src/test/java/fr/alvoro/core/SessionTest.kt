/*
 * Checks what AppPrefs keeps across instances, the refresh of an expired session, and login
 * falling back from server to box to an offline cache. Loopback servers answer for the server and
 * the box. The keystore stub is installed before each test.
 */
package fr.alvoro.core

import androidx.test.core.app.ApplicationProvider
import fr.alvoro.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val account = Account("u1", "marie", "Marie", "aidant", "h1", setOf("tasks"), false)

    @Before
    fun keystore() = AndroidKeyStoreStub.install()

    /**
     * The refresh token is "r-" plus the token, which lets the refresh route tell sessions apart.
     */
    private fun loginReply(token: String, expiresAt: Long = System.currentTimeMillis() + 3_600_000) =
        JSONObject().put("token", token).put("expiresAt", expiresAt).put("refreshToken", "r-$token")
            .put("user", account.toJson()).toString()

    @Test
    fun storedSessionAndPairingSurviveANewAppPrefs() {
        val session = UserSession("tok", System.currentTimeMillis() + 3_600_000, account, "server", "ref")
        AppPrefs(context).session = session
        PairingFlow(AppPrefs(context)) { _, _ -> PairingSession("box1", "pt", 99L) }
            .let { runBlocking { it.open(BoxLabel("K7P2QX9M", "ABCDEFGHJKLMNPQRSTUV")) } }
        val reopened = AppPrefs(context)
        assertEquals(session, reopened.session)
        assertEquals("pt", reopened.pairing?.session?.pairingToken)
        // The raw stored session text must not contain the token in clear.
        assertTrue(context.getSharedPreferences("haa", 0).getString("session", "")!!.let { "tok" !in it })
    }

    @Test
    fun expiredSessionIsRefreshedAndARefusalClearsIt() = runBlocking {
        LoopbackServer().route("/api/refresh") { c ->
            if ("r-old" in c.body) 200 to loginReply("new") else 401 to """{"error":"invalid_refresh"}"""
        }.start().use { server ->
            val prefs = AppPrefs(context).apply { serverUrl = server.url }
            // An expiry of 1 ms after the epoch is long past, so ensure must refresh; a new
            // AppPrefs then sees the new token.
            prefs.session = UserSession("old", 1L, account, "server", "r-old")
            assertEquals("new", prefs.sessions.ensure()?.token)
            assertEquals("new", AppPrefs(context).session?.token)
            prefs.session = UserSession("old", 1L, account, "server", "r-bad")
            // The 401 refusal clears the stored session.
            assertNull(prefs.sessions.ensure())
            assertNull(prefs.session)
        }
    }

    @Test
    fun loginFallsBackFromServerToBoxToOfflineCache() = runBlocking {
        val cache = OfflineLogins(context)
        // The box accepts any body containing "secret" and otherwise refuses with a message.
        val box = LoopbackServer().route("/auth/login") { c ->
            if ("secret" in c.body) 200 to loginReply("boxtok") else 401 to """{"message":"Refusé"}"""
        }.start()
        // The server answers 503 with no body, so each login goes on to the box.
        LoopbackServer().route("/api/login") { 503 to "" }.start().use { server ->
            val flow = LoginFlow(server.url, box.url, cache, 30)
            val viaBox = flow.login(" marie ", "secret") as LoginOutcome.Connected
            assertEquals("box", viaBox.session.source)
            assertEquals(LoginOutcome.Refused("Refusé"), flow.login("marie", "wrong"))
            box.close()
            // With the box closed, credentials that succeeded earlier still give Offline with
            // their account; wrong ones are refused with a message naming both failures.
            assertEquals(LoginOutcome.Offline(account), flow.login("marie", "secret"))
            val refused = flow.login("marie", "nope") as LoginOutcome.Refused
            assertTrue(refused.message.startsWith("Serveur injoignable. Le boîtier ne répond pas non plus."))
        }
    }
}
