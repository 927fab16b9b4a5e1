/*
 * Launches the caregiver app under Robolectric against a local StubServer, which is built from a
 * seed file for each test instance. A test signs in by writing AppPrefs directly, using a session
 * from a real login call, and then drives the Compose screens by their text and semantics. Some
 * tests change the server's box data before launch, or act as a tablet or as an installer through
 * their own ApiClient. After the UI actions, they check what the server recorded. Each test starts
 * the server in start() and stops it in stop(), so no state is carried from one test to the next.
 */
package fr.alvoro.aidant

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.AppRole
import fr.alvoro.core.CallSession
import fr.alvoro.core.PairingPoll
import fr.alvoro.core.resumeComposeMainDispatch
import fr.alvoro.installer.MainActivity
import fr.alvoro.stubs.AndroidKeyStoreStub
import fr.alvoro.stubs.PhoneInstaller
import fr.alvoro.stubs.StubServer
import fr.alvoro.stubs.Totp
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
    /**
     * An empty rule is used because the activities are started by ActivityScenario or Robolectric,
     * not by the rule. The rule only finds and drives their Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit 4 builds a new instance for each test, so every test gets its own server, loaded from
     * the seed file again.
     */
    private val server = StubServer(0, File("stubs/server/seed.json"))

    @Before
    fun start() {
        resumeComposeMainDispatch()
        AndroidKeyStoreStub.install()
        // The server must be running before signIn, because signIn reads server.url and logs in
        // over the network.
        server.start()
    }

    /**
     * Stops the server after each test, including failed ones.
     */
    @After
    fun stop() = server.stop()

    /**
     * Writes the server address, the AIDANT role and a fresh session into the preferences, so the
     * launched activity starts already signed in. The prefs object is returned so that tests can
     * reuse its token.
     */
    private fun signIn(login: String, password: String) = AppPrefs(context).apply {
        serverUrl = server.url
        role = AppRole.AIDANT
        session = runBlocking { ApiClient(server.url, null).login(login, password) }
    }

    /** The seeded installer's client, signed in with its TOTP code. */
    private fun installerApi() = runBlocking {
        // The installer account needs a third login argument: a TOTP code computed from the seeded
        // secret at the moment of the call.
        val session = ApiClient(server.url, null).login("installateur", "Installe-2026", Totp.code("JBSWY3DPEHPK3PXPJBSWY3DPEHPK3PXP"))
        // A second client carries the installer's token, for the calls the tests make as that
        // installer.
        ApiClient(server.url, session.token)
    }

    /**
     * Opens the app through its launcher intent, as a user would. The `!!` fails the test at once
     * if the package has no launcher entry.
     */
    private fun launch() = ActivityScenario.launch<AidantActivity>(
        context.packageManager.getLaunchIntentForPackage(context.packageName)!!,
    )

    /**
     * Polls for up to 15 seconds, matching by substring, and throws when the text never appears.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls the home's list to [node], once the server and the box have answered. The list is the
     * home's one lazy list: a search that failed leaves it scrolled, its first rows no longer composed.
     */
    private fun scrollTo(node: SemanticsMatcher) = compose.waitUntil(15_000) {
        // performScrollToNode throws while no row matches yet, so the failure is swallowed and the
        // scroll retried until the server and the box have answered.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(node) }.isSuccess
    }

    /**
     * Matches nodes by their Button role, for the buttons that carry no text.
     */
    private val isButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    /**
     * waitFor matches a substring, but the click looks for the exact text, so the argument must be
     * a node's whole text.
     */
    private fun tap(text: String) {
        waitFor(text)
        compose.onAllNodesWithText(text).onFirst().performClick()
    }

    /**
     * No prefs are written here, so the phone is unconfigured. Creating the activity finishes it
     * and starts the installer's MainActivity.
     */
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
            // Acknowledging the alert removes its button. The test then checks through the API
            // that the server holds no pending alert.
            compose.onNodeWithText("Vu, je m'en occupe").performClick()
            compose.waitUntil(15_000) {
                compose.onAllNodesWithText("Vu, je m'en occupe").fetchSemanticsNodes().isEmpty()
            }
            assertTrue(runBlocking { ApiClient(server.url, prefs.session!!.token).pendingAlerts() }.isEmpty())

            // The history counts one entry. Opening it and tapping "Retour" returns to the home
            // screen.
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
            // The tablet's own session joins the call with the URL and token that the server gives
            // the tablet's client. The app then reports that the tablet has joined.
            runBlocking { tablet.connect(tabletApi.livekitUrl, tabletApi.token("t-salon")) }
            waitFor("Salon a rejoint l'appel")
            compose.onNodeWithText("Raccrocher").performClick()
            // Hanging up must send a bye that the tablet's session sees, before the app returns
            // home.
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

    @Test
    fun aConfiguredPhoneOpenedWithALinkIsRefusedAndTheWifiExtraOpensTheBoxWifiChange() {
        signIn("marie", "Marie-2026")
        val open = Intent(context, MainActivity::class.java)
        // A configured phone opened with a link is refused. The same activity opened with the
        // Wi-Fi extra goes to the box's Wi-Fi change, with the label prefilled.
        ActivityScenario.launch<MainActivity>(Intent(open).setData(Uri.parse("https://maison.example/K7MPQ2XD"))).use {
            waitFor("Ce téléphone est déjà configuré")
        }
        ActivityScenario.launch<MainActivity>(Intent(open).putExtra(MainActivity.EXTRA_WIFI_CHANGE_LABEL, "K7MPQ2XD")).use {
            waitFor("Rechercher le boîtier")
            compose.onNodeWithText("K7MPQ2XD").assertExists()
        }
    }

    @Test
    fun theAnswersJournalShowsTheChosenDay() {
        signIn("marie", "Marie-2026")
        // Yesterday at 09:30 in the device's time zone, in epoch milliseconds. The same zone is
        // used to format the time that the test then looks for.
        val at = LocalDate.now().minusDays(1).atTime(9, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // An answered entry is added to box-1's journal before launch. Today's page is empty, and
        // only "Hier" shows the entry.
        server.boxById("box-1").getJSONArray("journal").put(JSONObject(
            """{"id":9,"at":$at,"kind":"answered","runId":"run-9","taskId":"task-med","data":{"source":"button","value":"yes"}}""",
        ))
        launch().use {
            tap("📖 Journal des réponses")
            waitFor("Rien dans le journal ce jour-là.")
            tap("Hier")
            waitFor("Médicaments du matin")
            compose.onNodeWithText("09:30").assertExists()
        }
    }

    @Test
    fun aTabletIsAddedByItsCodeAndReplacesTheOneOfItsRoom() {
        signIn("marie", "Marie-2026")
        val tablet = ApiClient(server.url, null)
        // The pairing is started as a new tablet would start it, with no token. Its short code is
        // then typed into the app.
        val ticket = runBlocking { tablet.pairingStart("t-neuve", "Tablette neuve") }
        launch().use {
            tap("➕ Ajouter une tablette")
            compose.onNodeWithText("Code court (ABCD-1234)").performTextInput(ticket.code)
            tap("Vérifier ce code")
            waitFor("Tablette neuve")
            compose.onNodeWithText("Nom de la pièce").performTextInput("Salon")
            tap("Autoriser cette tablette")
            // The room already has a tablet, so the app asks before replacing it.
            tap("Remplacer")
            waitFor("La tablette « Salon » est ajoutée.")
        }
        // Once the activity is closed, the tablet's poll must report the approval.
        assertTrue(runBlocking { tablet.pairingPoll(ticket.requestId, ticket.secret) } is PairingPoll.Approved)
    }

    @Test
    @Config(shadows = [PhoneInstaller::class])
    fun theUpdateBannerDownloadsTheNewVersionAndHandsItToTheInstaller() {
        signIn("marie", "Marie-2026")
        launch().use {
            waitFor("version : 1.0.1")
            tap("Télécharger et installer")
            // The installer asks for confirmation: its answer, on the main thread, opens its window.
            compose.waitUntil(15_000) {
                // The main looper is idled on each poll, so the installer's answer on the main
                // thread can start the confirmation activity.
                shadowOf(Looper.getMainLooper()).idle()
                shadowOf(context as Application).nextStartedActivity?.action == "android.content.pm.action.CONFIRM_INSTALL"
            }
            waitFor("Installation en cours : confirme dans la fenêtre d'Android.")
        }
    }

    @Test
    fun eachAreaOpensFromItsTileAndClosesBackToTheHome() {
        signIn("marie", "Marie-2026")
        launch().use {
            // Tile, a text of the area, the description of its closing icon.
            listOf(
                Triple("Tâches", "Rafraîchir", "Fermer"),
                Triple("Action par capteur", "📡 Action par capteur", "Fermer"),
                Triple("Agendas", "Actualiser", "Fermer"),
                Triple("Médias", "Médias et modèles", "Retour"),
            ).forEach { (tile, shown, close) ->
                tap(tile)
                compose.waitUntil(15_000) {
                    // Some areas show their marker as a text, others only as a content
                    // description, so both are matched.
                    compose.onAllNodes(hasText(shown) or hasContentDescription(shown)).fetchSemanticsNodes().isNotEmpty()
                }
                // Each area is closed through its close icon, found by its content description,
                // and the home greeting must come back.
                compose.onAllNodesWithContentDescription(close).onFirst().performClick()
                waitFor("Bonjour Marie Martin")
            }
            tap("Réglages")
            waitFor("Mes caméras")
            tap("Retour")
            waitFor("Bonjour Marie Martin")
        }
    }

    @Test
    fun theAppearanceChosenInTheSettingsShowsAtOnceAndStaysForTheNextStart() {
        signIn("marie", "Marie-2026")
        // Reads the window's status-bar appearance on the activity's thread and polls until the
        // icons are no longer light, which means a dark theme is applied.
        fun darkBars(s: ActivityScenario<AidantActivity>) = compose.waitUntil(15_000) {
            var dark = false
            s.onActivity { dark = !WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
            dark
        }
        launch().use {
            tap("Réglages")
            tap("Apparence")
            tap("Sombre")
            tap("Forêt")
            waitFor("✓ Forêt")
            darkBars(it)
        }
        // A second launch must show the dark bars at once, and both choices must still be ticked
        // in the settings.
        launch().use {
            darkBars(it)
            tap("Réglages")
            tap("Apparence")
            waitFor("✓ Sombre")
            waitFor("✓ Forêt")
        }
    }

    @Test
    fun aMaintenanceRequestIsGrantedFromTheHomeThenEnded() {
        signIn("marie", "Marie-2026")
        val installer = installerApi()
        // The installer asks for maintenance on the household, so the home screen shows the
        // request with its reason.
        val request = runBlocking { installer.requestMaintenance("h-martin", "Capteur muet") }
        launch().use {
            waitFor("Motif : Capteur muet")
            // The dialog's buttons bear no words: suspend the escalation, then grant, the last one.
            compose.onNodeWithText("Suspendre l'escalade des appels pendant la maintenance").performClick()
            // The grant button is the last clickable node inside the dialog.
            compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog())).onLast().performClick()
            waitFor("escalade des appels suspendue")
            // The server records the grant once the home screen reports that call escalation is
            // suspended.
            assertEquals("granted", runBlocking { installer.maintenanceStatus(request.id) }.status)
            // The banner's end button, wordless too; the banner came above the list's first row.
            compose.onNode(hasClickAction() and hasAnySibling(hasText("🛠 Maintenance en cours"))).performScrollTo().performClick()
            compose.waitUntil(15_000) { compose.onAllNodesWithText("🛠 Maintenance en cours").fetchSemanticsNodes().isEmpty() }
        }
        // Checked after the activity has closed: the server must have recorded the end of the
        // maintenance.
        assertEquals("ended", runBlocking { installer.maintenanceStatus(request.id) }.status)
    }

    @Test
    fun anInstallerRefusedAndBlockedIsUnblockedFromTheHome() {
        signIn("marie", "Marie-2026")
        val installer = installerApi()
        runBlocking { installer.requestMaintenance("h-martin", "Capteur muet") }
        launch().use {
            waitFor("Motif : Capteur muet")
            // Wordless buttons: refuse and block, refuse, grant.
            compose.onAllNodes(isButton and hasAnyAncestor(isDialog()))[0].performClick()
            waitFor("🚫 Maintenance bloquée")
            val blocked = runCatching { runBlocking { installer.requestMaintenance("h-martin", "Encore") } }
            // While blocked, a new request from the installer is refused with the error code
            // "blocked".
            assertEquals("blocked", (blocked.exceptionOrNull() as ApiException).errorCode)
            // The unblock button is the button beside the text naming the blocked installer.
            compose.onNode(isButton and hasAnySibling(hasText("Camille Installatrice", substring = true))).performScrollTo().performClick()
            compose.waitUntil(15_000) { compose.onAllNodesWithText("🚫 Maintenance bloquée").fetchSemanticsNodes().isEmpty() }
        }
        // After unblocking, the same request must succeed; an exception here fails the test.
        runBlocking { installer.requestMaintenance("h-martin", "Encore") }
    }

    @Test
    fun anEscalationIsSwipedOffTheHomeAndStaysHidden() {
        signIn("marie", "Marie-2026")
        // Adds a second escalation to box-1, already taken and resolved, so that it shows as a row
        // on the home screen.
        server.boxById("box-1").getJSONArray("escalations").put(JSONObject(
            """{"id":"esc-2","at":${System.currentTimeMillis()},"taskTitle":"Tisane du soir","tabletLabel":"Chambre","mode":"notify","state":"taken","by":"Paul Martin","resolvedAt":${System.currentTimeMillis()}}""",
        ))
        val row = hasText("Tisane du soir", substring = true)
        launch().use {
            scrollTo(row)
            // Swiping the row left hides it from the home screen.
            compose.onAllNodes(row).onFirst().performTouchInput { swipeLeft() }
            compose.waitUntil(15_000) { compose.onAllNodes(row).fetchSemanticsNodes().isEmpty() }
        }
        launch().use {
            // After a relaunch, the history still counts two entries, yet the swiped row stays
            // hidden.
            scrollTo(hasText("Tout l'historique (2)"))
            compose.onAllNodes(row).assertCountEquals(0)
        }
    }

    @Test
    fun theHomeCardsOpenWhereTheirMatterIsHandled() {
        val prefs = signIn("marie", "Marie-2026")
        // A forgotten password for the second account and a planned closing of the household each
        // make the home screen show a card.
        runBlocking {
            ApiClient(server.url, null).forgotPassword("paul")
            ApiClient(server.url, prefs.session!!.token).closeHousehold("Marie-2026")
        }
        launch().use {
            listOf(
                "🟠 Sauvegarde à régler" to "Mes caméras",
                "🏠 Fermeture de la maison prévue le" to "Annuler la fermeture",
                "🔑 1 demande(s) de mot de passe" to "Mes caméras",
            ).forEach { (card, shown) ->
                scrollTo(hasText(card, substring = true))
                // Each card must open the screen that handles its matter, and "Retour" must bring
                // back the home screen.
                compose.onAllNodesWithText(card, substring = true).onFirst().performClick()
                waitFor(shown)
                tap("Retour")
                waitFor("Bonjour Marie Martin")
            }
        }
    }
}
