/*
 * Drives the creator's Compose screens under Robolectric against a local HTTP server seeded from a
 * JSON file. It checks every change on the server side through a separate CreatorApi logged in at
 * start. The effects rule wraps the Compose rule so the dispatcher handed to the Compose rule
 * exists before that rule starts and outlives it. Screen calls run asynchronously and turn their
 * buttons off while they run, so every helper polls the semantics tree for up to 20 seconds before
 * acting. boxTask fetches the whole task list afresh on each call, so the waits built on it see
 * each saved change.
 */
package fr.alvoro.creator

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import fr.alvoro.core.JsonHttp
import fr.alvoro.core.MainThreadEffects
import fr.alvoro.stubs.AndroidKeyStoreStub
import fr.alvoro.stubs.StubServer
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The task board, the task editor and the sensor actions, walked through on the box stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class CreatorScreensTest {
    /**
     * Supplies the coroutine dispatcher given to the Compose rule below; rules puts this rule
     * outside that one so it is set up first.
     */
    private val effects = MainThreadEffects()
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<ComponentActivity>(effects.dispatcher)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(effects).around(compose)
    /**
     * Port 0 lets the server take any free port, so boxUrl is only meaningful after start() has
     * run.
     */
    private val server = StubServer(0, File("stubs/server/seed.json"))
    private lateinit var api: CreatorApi

    /**
     * Logs in with a raw JSON POST rather than through CreatorApi and returns the token field of
     * the reply; getString throws if the reply carries no token.
     */
    private fun token(login: String, password: String): String = runBlocking {
        JsonHttp(server.boxUrl, null).request("POST", "/auth/login",
            JSONObject().put("login", login).put("password", password)).getString("token")
    }

    /**
     * Each call asks the server again, so it sees what the screen just saved; it gives null once
     * no task has the title, which the delete steps wait for, and the first listed task wins if
     * two share a title.
     */
    private fun boxTask(title: String) = runBlocking { api.tasks() }.firstOrNull { it.title == title }

    @Before
    fun start() {
        // The keystore is installed before the server starts and before any screen is composed.
        AndroidKeyStoreStub.install()
        server.start()
        // The API is built only after start(), because both boxUrl and the login need the running
        // server.
        api = CreatorApi(server.boxUrl, token("marie", "Marie-2026"))
    }

    @After
    fun stop() = server.stop()

    /**
     * Waits until at least one node has the text, matched whole or as a substring. On timeout it
     * prints every root's tree before rethrowing, since dialogs have roots of their own, so the
     * failure log shows what was on screen.
     */
    private fun waitFor(text: String, substring: Boolean = false) = try {
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        compose.onAllNodes(androidx.compose.ui.test.isRoot()).let { r -> (0 until r.fetchSemanticsNodes().size).forEach { println(r[it].printToString(Int.MAX_VALUE)) } }
        throw e
    }

    /**
     * The reverse of waitFor, without the tree dump; it confirms that a dialog, banner or editor
     * has closed.
     */
    private fun waitGone(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

    /** Waits until the first node with [text] may be pressed: a button is off while its screen's call runs. */
    private fun waitEnabled(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        // Only the first match is checked, which is the node that click presses; with no match yet
        // the lambda gives false and polling goes on.
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().firstOrNull()?.let { isEnabled().matches(it) } == true
    }

    /**
     * Waits for the node to exist and be enabled, then scrolls it into view and clicks it.
     * performScrollTo throws when the node has no scrollable ancestor, so that failure is ignored
     * and the click still goes to the first match.
     */
    private fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        waitEnabled(text, substring)
        val node = compose.onAllNodesWithText(text, substring).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun inDialog(text: String) {
        waitFor(text)
        // Keeps only nodes inside a dialog, so the dialog's button wins over a screen button with
        // the same text, such as the confirming Supprimer over the editor's Supprimer.
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    }

    /**
     * The editor closes after a successful save, so its Enregistrer button disappears; a refused
     * save keeps the button and this times out.
     */
    private fun save() {
        click("Enregistrer")
        waitGone("Enregistrer")
    }

    /**
     * The refresh icon is found by its description and pressed only once it is enabled again after
     * a running load.
     */
    private fun refresh() = compose.onNodeWithContentDescription("Rafraîchir").let { button ->
        compose.waitUntil(20_000) { isEnabled().matches(button.fetchSemanticsNode()) }
        button.performClick()
    }

    /**
     * Finds the field by its label and replaces its whole content, so typing into the same field
     * again overwrites it instead of appending; onNodeWithText fails unless exactly one node has
     * that label.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    /**
     * unsent stays null unless a test needs the phone-side outbox; onReconnect lets a test see
     * that the Réessayer action fires.
     */
    private fun board(unsent: UnsentKeeper? = null, onReconnect: () -> Unit = {}) = compose.setContent {
        CreatorScreen(api, onClose = {}, onReconnect = onReconnect, unsent = unsent)
    }

    @Test
    fun dayBoardGroupsTogglesFiltersPicksAMonthRefreshesAndReconnects() {
        // Set by the reconnect callback and checked after Réessayer is pressed.
        var reconnected = false
        board { reconnected = true }
        waitFor("Médicaments du matin")
        compose.onNodeWithText("Matin").assertExists()

        // The eye icon toggles whether the task shows on the tablet; the server's flag is checked
        // first, then the icon's new description.
        compose.onNodeWithContentDescription("Visible sur la tablette").performClick()
        compose.waitUntil(20_000) { boxTask("Médicaments du matin")?.draft?.visible == false }
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasContentDescription("Masquée sur la tablette")).fetchSemanticsNodes().isNotEmpty()
        }
        // The switch is taken as the toggleable node under this task's row, so only this task's
        // enabled flag flips.
        compose.onNode(isToggleable() and hasAnyAncestor(hasText("Médicaments du matin"))).performClick()
        compose.waitUntil(20_000) { boxTask("Médicaments du matin")?.draft?.enabled == false }

        // The first press of the Tâches filter takes the tasks off the board, and the second
        // brings them back.
        click("✅ Tâches")
        waitGone("Médicaments du matin")
        click("✅ Tâches")

        // The month picker goes to June 2026 and its 15th shows that day's appointment.
        click("📅")
        // Counts whole months from the current month to the target. It is negative when the run
        // date lies past the target, and the picker then steps back: a current month three before
        // the target gives 3 presses of ›, one two after gives -2 and so 2 presses of ‹.
        val months = YearMonth.now().until(YearMonth.of(2026, 6), java.time.temporal.ChronoUnit.MONTHS)
        repeat(kotlin.math.abs(months).toInt()) { inDialog(if (months > 0) "›" else "‹") }
        // 15 is pressed inside the dialog, so the picker's day is chosen and not some other 15 on
        // the board.
        inDialog("15")
        waitFor("Rendez-vous kiné")

        // A task added elsewhere shows up on the next automatic refresh.
        runBlocking { api.create(TaskDraft("Arroser", Schedule.Once("2026-06-15", "18:00"), content = Content(ContentKind.QUESTION, null, "Fait ?"))) }
        // Moving the Compose test clock 16 seconds forward runs the board's timed refresh without
        // a real wait.
        compose.mainClock.advanceTimeBy(16_000)
        waitFor("Arroser")

        // With the box off line the next refresh fails, and the board shows a message containing
        // injoignable with a Réessayer action wired to onReconnect.
        server.setBoxOnline("K7MPQ2XD", false)
        refresh()
        waitFor("injoignable", substring = true)
        click("Réessayer")
        assertTrue(reconnected)
        server.setBoxOnline("K7MPQ2XD", true)
        // Once the box is back on line, a manual refresh clears the message.
        refresh()
        waitGone("injoignable", substring = true)
    }

    @Test
    fun taskIsCreatedEditedRunSkippedGivenAFollowUpDeletedAndAnUnsentOneResent() {
        // The keeper holds unsent tasks for the box and aidant ids passed to it; the board shows
        // and resends them.
        val context = ApplicationProvider.getApplicationContext<Context>()
        board(UnsentVault.keeper(context, "h-martin", "u-marie"))
        waitFor("Médicaments du matin")

        click("Nouvelle tâche")
        // Picks the Tâche entry from the dialog that Nouvelle tâche opens.
        inDialog("Tâche")
        // An empty form is refused before anything is sent.
        click("Enregistrer")
        waitFor("Écris le message à afficher dans l'agenda.", substring = true)
        type("Message (affiché dans l'agenda)", "Promenade")
        type("Question posée (réponse oui / non)", "Es-tu sorti ?")
        save()
        waitFor("Promenade")
        // A new task starts at version 1, and each saved edit adds one, as the next check shows.
        assertEquals(1, boxTask("Promenade")!!.version)

        click("Promenade")
        type("Message (affiché dans l'agenda)", "Promenade au parc")
        save()
        waitFor("Promenade au parc")
        assertEquals(2, boxTask("Promenade au parc")!!.version)
        // The back key out of an edited task asks before the change is lost.
        click("Promenade au parc")
        type("Message (affiché dans l'agenda)", "Promenade au lac")
        // The back press goes through the activity's dispatcher on the UI thread, as the system
        // back key would. The editor answers with a confirm dialog, and Abandonner leaves the
        // server's title as it was.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        inDialog("Abandonner")
        waitFor("Promenade au parc")

        click("Promenade au parc")
        // Running the task shows a confirmation containing C'est parti; the follow-up is then
        // added from the same editor.
        click("▶ Lancer maintenant")
        waitFor("C'est parti", substring = true)
        click("＋ Nouvelle suite")
        waitFor("Nouvelle suite")
        type("Message (affiché dans l'agenda)", "Boire")
        type("Question posée (réponse oui / non)", "As-tu bu ?")
        save()
        // The follow-up is tied to its parent through parentId; both sides of the comparison fetch
        // the list afresh.
        compose.waitUntil(20_000) { boxTask("Boire")?.parentId == boxTask("Promenade au parc")?.id }

        // The follow-up goes first: a task that still has follow-ups cannot be deleted.
        click("Promenade au parc")
        // The parent's editor lists the follow-up after an arrow, so it is matched as a substring.
        click("→ Boire", substring = true)
        click("Supprimer")
        // This second Supprimer is the confirm button inside the dialog.
        inDialog("Supprimer")
        compose.waitUntil(20_000) { boxTask("Boire") == null }
        click("Promenade au parc")
        // Today's date as the screen writes it, used to build the skip button's label; the server
        // stores it in ISO form, which the check below compares.
        val today = DateText.format(LocalDate.now().toString())
        click("Sauter le $today")
        waitFor("Sautée le $today")
        assertEquals(listOf(LocalDate.now().toString()), boxTask("Promenade au parc")!!.draft.skippedDates)
        click("Supprimer")
        inDialog("Supprimer")
        compose.waitUntil(20_000) { boxTask("Promenade au parc") == null }

        // A task made while the box is off line stays on the phone and is sent again later.
        server.setBoxOnline("K7MPQ2XD", false)
        click("Nouvelle tâche")
        inDialog("Tâche")
        type("Message (affiché dans l'agenda)", "Lire")
        type("Question posée (réponse oui / non)", "As-tu lu ?")
        // The save fails with the box off line, so the editor stays open with the kept-on-phone
        // message instead of closing.
        click("Enregistrer")
        waitFor("La tâche reste sur ton téléphone", substring = true)
        compose.onNodeWithContentDescription("Retour").performClick()
        // Back on the board, the outbox header counts one unsent task; Renvoyer sends it once the
        // box is reachable, and the header goes away.
        waitFor("Non envoyées (1)")
        server.setBoxOnline("K7MPQ2XD", true)
        click("Renvoyer")
        waitGone("Non envoyées (1)")
        assertTrue(boxTask("Lire") != null)
    }

    @Test
    fun aTaskLockedByAnotherAidantOpensReadOnly() {
        // A second aidant, logged in with their own API, takes the lock on the seeded task before
        // the board opens.
        runBlocking { CreatorApi(server.boxUrl, token("paul", "Paul-2026!")).lock("task-med") }
        board()
        click("Médicaments du matin")
        waitFor("Un autre aidant est en train de modifier cette tâche.", substring = true)
        // Read-only here means the editor has no save button at all.
        compose.onNodeWithText("Enregistrer").assertDoesNotExist()
    }

    @Test
    fun aVersionChangedMeanwhileIsRefusedUntilReloaded() {
        board()
        click("Médicaments du matin")
        waitFor("▶ Lancer maintenant")
        // A second aidant changes a flag after the editor has loaded, which raises the server's
        // version, so this editor's save carries an old version and is refused.
        runBlocking { CreatorApi(server.boxUrl, token("paul", "Paul-2026!")).setFlag("task-med", "visible", false) }
        type("Message (affiché dans l'agenda)", "Médicaments du matin et vitamines")
        click("Enregistrer")
        waitFor("Un autre aidant a modifié cette tâche", substring = true)
        // The refused save left the server's title unchanged.
        assertEquals("Médicaments du matin", boxTask("Médicaments du matin")!!.title)
        click("Recharger")
        waitGone("Un autre aidant a modifié cette tâche", substring = true)
        // The banner goes as the reload starts; the form takes the box's version once it ends.
        waitEnabled("Enregistrer")
        // The text is typed again because the reload replaced the form with the server's copy. The
        // final version of 3 counts the other aidant's change and this save on top of the seeded
        // version.
        type("Message (affiché dans l'agenda)", "Médicaments du matin et vitamines")
        click("Enregistrer")
        compose.waitUntil(20_000) { boxTask("Médicaments du matin et vitamines")?.version == 3 }
    }

    @Test
    fun sensorActionsListTheirFlagsAndANewOneIsMadeInTheEditor() {
        // The sensor action screen is composed on its own; the seeded server has no such action
        // yet, so the empty message shows first.
        compose.setContent { SensorActionsScreen(api, onClose = {}) }
        waitFor("Aucune action par capteur", substring = true)
        compose.onNodeWithContentDescription("Nouvelle action par capteur").performClick()
        waitFor("Nouvelle action par capteur")
        type("Message (affiché dans l'agenda)", "Porte ouverte")
        // Picks the sensor for the action; the sensor id saved in the schedule is checked on the
        // server below.
        click("Porte d'entrée")
        type("Question posée (réponse oui / non)", "Tout va bien ?")
        click("Enregistrer")
        // The row shows the sensor's name followed by a separator and then its summary, so it is
        // matched by that prefix.
        waitFor("Porte d'entrée · ", substring = true)
        val made = boxTask("Porte ouverte")!!
        assertEquals("sensor-porte", (made.draft.schedule as Schedule.Sensor).sensor.sensorId)

        // The only action listed, so the first toggleable node is its switch.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        compose.waitUntil(20_000) { boxTask("Porte ouverte")?.draft?.enabled == false }
        assertFalse(boxTask("Porte ouverte")!!.draft.enabled)
        // The back key out of an edited action asks too.
        click("Porte ouverte")
        type("Message (affiché dans l'agenda)", "Porte fermée")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        inDialog("Abandonner")
        waitFor("Porte d'entrée · ", substring = true)
    }
}
