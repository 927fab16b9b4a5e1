/*
 * Checks LiveAidantSession against a StubServer built from the seed file, under Robolectric. Each
 * test first calls signIn, which logs in through ApiClient and writes the server URL, role and
 * session into AppPrefs. It then calls loaded, which builds a session and waits for its first
 * refresh before the test reads the state flows. Before loading, a test may alter prefs or the
 * reported network: an expired session, an address where nothing listens, or a cellular or Wi-Fi
 * transport that decides how resolveBoxLink reaches the box.
 */
package fr.alvoro.aidant

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import fr.alvoro.core.ApiClient
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.AppRole
import fr.alvoro.creator.BoxRoute
import fr.alvoro.stubs.AndroidKeyStoreStub
import fr.alvoro.stubs.StubServer
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The aidant session's rules: session refresh, an unreachable server, the box route. */
@RunWith(RobolectricTestRunner::class)
class AidantSessionTest {
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, started in
     * start and stopped in stop.
     */
    private val server = StubServer(0, File("stubs/server/seed.json"))

    @Before
    fun start() {
        AndroidKeyStoreStub.install()
        server.start()
    }

    @After
    fun stop() = server.stop()

    /**
     * Returns the prefs so a test can alter the stored session or address afterwards; login is a
     * suspend call made with no token, hence runBlocking.
     */
    private fun signIn() = AppPrefs(context).apply {
        serverUrl = server.url
        role = AppRole.AIDANT
        session = runBlocking { ApiClient(server.url, null).login("marie", "Marie-2026") }
    }

    /** A session whose first refresh, box part included, has run to its end. */
    private fun loaded() = runBlocking { coroutineScope { LiveAidantSession(context, this) {}.also { it.refresh() } } }

    /**
     * Makes the active network report only the given transport through Robolectric shadows, so
     * code that inspects ConnectivityManager sees cellular or Wi-Fi.
     */
    private fun network(transport: Int) {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        Shadow.extract<ShadowNetworkCapabilities>(caps).addTransportType(transport)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
    }

    @Test
    fun anExpiredSessionIsRefreshedBeforeTheHomeLoads() {
        val prefs = signIn()
        val old = prefs.session!!
        // An expiry of 1 is earlier than any current time, so loading must refresh the session
        // before fetching the home data.
        prefs.session = old.copy(expiresAt = 1L)
        val session = loaded()
        assertNull(session.serverError.value)
        assertEquals(listOf("Salon", "Chambre"), session.tablets.value.map { it.label })
        assertEquals(listOf("alert-1"), session.alerts.value.map { it.id })
        // A different stored token shows the refreshed session was written back to prefs.
        assertNotEquals(old.token, prefs.session!!.token)
    }

    @Test
    fun anUnreachableServerIsShownAndTheSessionKept() {
        val prefs = signIn()
        // ServerSocket(0) takes a free port and use closes it at once, so the URL points to a port
        // where nothing listens.
        prefs.serverUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        val session = loaded()
        assertNotNull(session.serverError.value)
        assertTrue(session.tablets.value.isEmpty())
        assertNull(session.history.value)
        // The failure shows through serverError but leaves the stored session in place.
        assertNotNull(prefs.session)
    }

    @Test
    fun offTheHomeNetworkTheBoxIsReachedThroughTheServer() {
        signIn()
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        val session = loaded()
        assertEquals("Médicaments du matin", session.history.value!!.single().taskTitle)
        val relay = runBlocking { resolveBoxLink(context, session) }
        assertEquals(BoxRoute("${server.url}/api/relay/h-martin", true), relay.route)
        assertEquals("", session.boxUrl)

        // With the same session now on Wi-Fi, the route becomes the direct box address and the
        // session keeps that address.
        network(NetworkCapabilities.TRANSPORT_WIFI)
        val direct = runBlocking { resolveBoxLink(context, session) }
        assertEquals(BoxRoute(server.boxUrl, false), direct.route)
        assertEquals(server.boxUrl, session.boxUrl)
    }
}
