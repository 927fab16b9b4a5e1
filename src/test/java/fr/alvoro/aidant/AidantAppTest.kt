package fr.alvoro.aidant

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.alvoro.core.ApiClient
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.AppRole
import fr.alvoro.core.CallSession
import fr.alvoro.installer.MainActivity
import fr.alvoro.stubs.AndroidKeyStoreStub
import fr.alvoro.stubs.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The main app from its launcher, against the server and box stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h900dp-land")
class AidantAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val server = StubServer(0, File("stubs/server/seed.json"))

    @Before
    fun start() {
        AndroidKeyStoreStub.install()
        server.start()
    }

    @After
    fun stop() = server.stop()

    private fun signIn(login: String, password: String) = AppPrefs(context).apply {
        serverUrl = server.url
        role = AppRole.AIDANT
        session = runBlocking { ApiClient(server.url, null).login(login, password) }
    }

    private fun launch() = ActivityScenario.launch<AidantActivity>(
        context.packageManager.getLaunchIntentForPackage(context.packageName)!!,
    )

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun anUnconfiguredPhoneOpensTheSelfInstall() {
        val activity = Robolectric.buildActivity(AidantActivity::class.java).create().get()
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun theHomeShowsTheHouseAndASeenAlertLeavesIt() {
        val prefs = signIn("marie", "Marie-2026")
        launch().use {
            waitFor("Bonjour Marie Martin")
            waitFor("Pas de réponse sur la tablette Demande d'aide")
            compose.onAllNodesWithText("Chambre").onFirst().assertExists()
            compose.onNodeWithText("Vu, je m'en occupe").performClick()
            compose.waitUntil(15_000) {
                compose.onAllNodesWithText("Vu, je m'en occupe").fetchSemanticsNodes().isEmpty()
            }
            assertTrue(runBlocking { ApiClient(server.url, prefs.session!!.token).pendingAlerts() }.isEmpty())

            waitFor("Tout l'historique (1)")
            compose.onNodeWithText("Tout l'historique (1)").performClick()
            waitFor("Salon · Médicaments du matin")
            compose.onNodeWithText("Retour").performClick()
            waitFor("Bonjour Marie Martin")
        }
    }

    @Test
    fun callingATabletSeesItJoinAndHangsUpWithBye() {
        signIn("marie", "Marie-2026")
        launch().use {
            waitFor("Pas de réponse sur la tablette")
            // The alert's call goes to its tablet, the living room.
            compose.onAllNodesWithText("Appeler").onFirst().performClick()
            waitFor("en attente de réponse")
            val tabletApi = ApiClient(server.url, "tablet-salon-token")
            val tablet = CallSession(context)
            runBlocking { tablet.connect(tabletApi.livekitUrl, tabletApi.token("t-salon")) }
            waitFor("Salon a rejoint l'appel")
            compose.onNodeWithText("Raccrocher").performClick()
            compose.waitUntil(15_000) { tablet.state.value.peerSaidBye }
            waitFor("Bonjour Marie Martin")
            tablet.close()
        }
    }

    @Test
    fun aMissingRightLocksItsTile() {
        signIn("paul", "Paul-2026!")
        launch().use {
            waitFor("Bonjour Paul Martin")
            // Paul may not touch the sensors nor the calendars.
            compose.onAllNodesWithText("Accès non accordé par l'aidant principal").assertCountEquals(2)
            compose.onNodeWithText("Agendas").performClick()
            compose.onNodeWithText("Bonjour Paul Martin").assertExists()
        }
    }
}
