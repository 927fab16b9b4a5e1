/*
 * Walks the creator screens through a StubServer seeded from a JSON file, logged in as marie. Each
 * test sets one screen as content and acts on it through the compose rule. It waits with until for
 * the UI or for the box's data read by box, then asserts what the box holds. MainThreadEffects
 * wraps the compose rule so screen coroutines run on the test thread; pick and CacheDocuments
 * supply files through the system document picker.
 */
package fr.alvoro.creator

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import org.robolectric.annotation.Config
import androidx.test.core.app.ApplicationProvider
import fr.alvoro.core.JsonHttp
import fr.alvoro.core.LoopbackServer
import fr.alvoro.core.MainThreadEffects
import fr.alvoro.stubs.Microphone
import fr.alvoro.stubs.StubServer
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The picker's document provider: audio files of the app cache (their bytes are registered on the resolver). */
class CacheDocuments : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "audio/mp4"
    /**
     * One row per query: the name is the uri's last segment, and the size is the length of the
     * cache file of that name, which pick writes first.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
        .apply { addRow(arrayOf<Any?>(uri.lastPathSegment, File(context!!.cacheDir, uri.lastPathSegment!!).length())) }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** The agendas, events, templates and media screens, walked through on the box stand-in as marie. */
// A tall screen keeps every row of the lists composed.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class BoxScreensTest {
    /**
     * This is the outer rule of the chain, so its setup runs before the compose rule starts the
     * activity.
     */
    private val effects = MainThreadEffects()
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<ComponentActivity>(effects.dispatcher)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(effects).around(compose)

    /**
     * Port 0 picks a free port; the seed file path is resolved from the working directory.
     */
    private val server = StubServer(0, File("stubs/server/seed.json"))
    private lateinit var api: CreatorApi

    @Before
    fun start() {
        server.start()
        val login = JSONObject().put("login", "marie").put("password", "Marie-2026")
        // Logs in through the box's own login route without a token, and keeps the returned token
        // for every call.
        api = CreatorApi(server.boxUrl, runBlocking { JsonHttp(server.boxUrl, null).request("POST", "/auth/login", login) }.getString("token"))
    }

    @After
    fun stop() = server.stop()

    /**
     * Reads the box's state directly, outside the UI, blocking until the call ends.
     */
    private fun <T> box(read: suspend CreatorApi.() -> T): T = runBlocking { api.read() }
    /**
     * Every wait gives up after 15 seconds.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(15_000, check)
    private fun shown(text: String, substring: Boolean = false) =
        until { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /** Clicks [node] once it may be pressed: a card's buttons are off while its call and the reload after it run. */
    private fun press(node: SemanticsNodeInteraction) {
        until { isEnabled().matches(node.fetchSemanticsNode()) }
        node.performClick()
    }
    /**
     * Takes the last match, so once a first "Supprimer" or "Renommer" has opened its confirmation,
     * the next click lands on the later button. Scrolling is tried, but a failure to scroll is
     * ignored.
     */
    private fun click(text: String) = press(compose.onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } })
    /**
     * The node's top edge in the root, used to compare list order.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun templateBecomesADailyTaskOrAFollowUp() {
        val state = CreatorState(api)
        // Null creates a standalone task; setting it later makes the screen create a follow-up of
        // that task.
        var parent by mutableStateOf<CreatorTask?>(null)
        var done by mutableIntStateOf(0)
        compose.setContent { TemplatesScreen(api, state, parent, onDone = { done++ }) }
        shown("Routine du matin")
        click("Utiliser")
        // The form's only text field holds the time.
        compose.onNode(hasSetTextAction()).performTextReplacement("07:45")
        click("Créer")
        until { done == 1 }
        val daily = box { tasks() }.single { it.draft.schedule?.time == "07:45" }
        assertEquals(Schedule.Daily(emptySet(), "07:45"), daily.draft.schedule)

        parent = box { tasks() }.single { it.id == "task-med" }
        click("Utiliser")
        // Links the follow-up as the NO branch of its parent, as asserted below.
        click("Si NON")
        click("Créer")
        until { done == 2 }
        val follow = box { tasks() }.single { it.parentId == "task-med" && it.title == "Médicaments du matin" }
        assertEquals(ParentLink(LinkKind.NO, "task-med"), follow.draft.parent)
    }

    @Test
    fun templatesAreRenamedAndDeleted() {
        compose.setContent { TemplateManager(api) }
        shown("Routine du matin")
        // The first click opens the rename field; click then presses the confirming "Renommer".
        compose.onNodeWithText("Renommer").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Matin")
        click("Renommer")
        shown("Matin")
        assertEquals(listOf("Matin"), box { templates() }.map { it.name })
        compose.onNodeWithText("Supprimer").performClick()
        click("Supprimer")
        shown("Aucun modèle enregistré.")
        assertTrue(box { templates() }.isEmpty())
    }

    @Test
    fun eventIsCreatedEditedSkippedForADayAndDeleted() {
        val state = CreatorState(api)
        // The editor's day: "Ce jour seulement" later skips exactly this date.
        val wednesday = LocalDate.of(2026, 7, 1)
        var editing by mutableStateOf<CreatorEvent?>(null)
        var done by mutableIntStateOf(0)
        // key recreates the editor after each save and whenever the edited event changes, so its
        // form starts again from that event.
        compose.setContent { key(done, editing) { EventEditor(api, state, editing, wednesday, onDone = { done++ }) } }

        // The form blocks a save without title; the date field holds what its label asks.
        click("Créer l'événement")
        shown("⚠ Donne un titre à l'événement.")
        compose.onNodeWithText("Date (JJ/MM/AAAA)").performTextReplacement("02/07/2026")
        compose.onNodeWithText("Titre").performTextReplacement("Dentiste")
        click("Créer l'événement")
        until { done == 1 }
        val created = box { events() }.single { it.draft.title == "Dentiste" }
        // No time was entered, so the event is expected at 09:00.
        assertEquals(Schedule.Once("2026-07-02", "09:00"), created.draft.schedule)

        editing = created
        compose.onNodeWithText("Titre").performTextReplacement("Dentiste à 9 h")
        click("Enregistrer")
        until { done == 2 }
        // The saved edit leaves the event at version 2.
        assertEquals(2, box { events() }.single { it.id == created.id }.version)

        editing = box { events() }.single { it.id == "ev-marche" }
        click("Supprimer")
        click("Ce jour seulement")
        until { done == 3 }
        // Deleting for one day only adds that day to skippedDates and keeps the event.
        assertEquals(listOf("2026-07-01"), box { events() }.single { it.id == "ev-marche" }.draft.skippedDates)

        editing = box { events() }.single { it.id == created.id }
        click("Supprimer")
        // This time the second "Supprimer" deletes the whole event.
        click("Supprimer")
        until { done == 4 }
        assertTrue(box { events() }.none { it.id == created.id })
    }

    @Test
    fun agendasAreAddedFromAnAddressOrAFileRefreshedShownRemindedAndDeleted() {
        // A minimal calendar with one event per title: i = 1 gives UID e1 starting
        // 20260902T083000.
        fun ics(vararg titles: String) = "BEGIN:VCALENDAR\n" + titles.mapIndexed { i, t ->
            "BEGIN:VEVENT\nUID:e$i\nSUMMARY:$t\nDTSTART:2026090${i + 1}T083000\nEND:VEVENT\n"
        }.joinToString("") + "END:VCALENDAR\n"
        // The route reads served on each request, so changing it changes what "Relire" fetches.
        var served = ics("Rentrée")
        LoopbackServer().route("/ecole.ics") { 200 to served }.start().use { web ->
            compose.setContent { AgendasScreen(api, onClose = {}) }
            shown("Famille")
            click("Ajouter un agenda")
            compose.onNodeWithText("Nom (", substring = true).performTextReplacement("École")
            compose.onNodeWithText("Adresse iCal").performTextReplacement("${web.url}/ecole.ics")
            click("Ajouter")
            // The form has closed once no text field is left.
            until { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
            shown("École")
            fun school() = box { calendars() }.single { it.name == "École" }
            assertEquals(1, school().eventCount)

            served = ics("Rentrée", "Réunion")
            click("Relire")
            until { school().eventCount == 2 }

            // Toggling the first switch is expected to disable the seeded cal-famille agenda.
            compose.onAllNodes(isToggleable())[0].performClick()
            until { !box { calendars() }.single { it.id == "cal-famille" }.enabled }

            // Index 1 is the second card's button, the École agenda's; press waits until the card
            // is enabled again.
            press(compose.onAllNodesWithText("Rappel")[1])
            compose.onNodeWithText("Minutes avant").performTextReplacement("15")
            click("Enregistrer")
            until { school().reminderMinutes == 15 }
            press(compose.onAllNodesWithText("Rappel")[1])
            // Empties the field through the set-text action; an empty reminder must clear it to
            // null.
            compose.onNodeWithText("Minutes avant").performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("")) }
            click("Enregistrer")
            until { school().reminderMinutes == null }

            press(compose.onAllNodesWithText("Supprimer")[1])
            click("Supprimer")
            until { box { calendars() }.none { it.name == "École" } }

            click("Ajouter un agenda")
            // From a file, the agenda takes the file's name without ".ics" and the source "file".
            pick("Choisir un fichier .ics", "vacances.ics", ics("Départ").toByteArray())
            shown("Fichier : vacances.ics")
            click("Ajouter")
            until { box { calendars() }.any { it.name == "vacances" && it.source == "file" && it.eventCount == 1 } }
        }
    }

    /** Picks [name] (a file of the cache) in the system document picker that [button] opens. */
    private fun pick(button: String, name: String, bytes: ByteArray) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The bytes live in the cache under the picked name; the resolver reads them through the
        // uri registered next.
        val file = File(app.cacheDir, name).apply { writeBytes(bytes) }
        val uri = Uri.parse("content://docs/$name")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        click(button)
        val activity = shadowOf(compose.activity)
        // The picker is launched from the UI after the click, so the test waits for it to start.
        until { activity.peekNextStartedActivityForResult() != null }
        val started = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        // Answers the picker as the user would, handing back the document uri.
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun mediaAreListedSortedRenamedDeletedAndAdded() {
        // Registers CacheDocuments under "docs", the authority of the uris that pick builds, so
        // the screen can read each file's name and size.
        Robolectric.setupContentProvider(CacheDocuments::class.java, "docs")
        compose.setContent { MediaCenter(api, onBack = {}) }
        shown("eau.m4a")
        pick("📁 Fichier", "zoe.m4a", ByteArray(2000))
        shown("✅ Son bien reçu par le boîtier")
        click("OK")
        shown("zoe.m4a")
        assertEquals(2000L, box { media() }.single { it.filename == "zoe.m4a" }.size)
        // A fresh file is listed above the older ones; after "Nom" the list is alphabetical.
        assertTrue(top("zoe.m4a") < top("eau.m4a"))
        click("Nom")
        until { top("eau.m4a") < top("medicaments.mp4") && top("medicaments.mp4") < top("zoe.m4a") }

        // The first pencil belongs to eau.m4a, whose id is media-eau.
        compose.onAllNodesWithText("✏️")[0].performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("eau fraîche.m4a")
        click("Renommer")
        shown("eau fraîche.m4a")
        assertEquals("eau fraîche.m4a", box { media() }.single { it.id == "media-eau" }.filename)

        // The preview opens on its player, then closes.
        compose.onAllNodesWithText("👁")[0].performClick()
        shown("Fermer")
        click("Fermer")
        until { compose.onAllNodesWithText("Fermer").fetchSemanticsNodes().isEmpty() }

        // A media a task plays is deleted with detach: the task keeps no media.
        compose.onAllNodesWithText("🗑")[1].performClick()
        shown("sert à : Médicaments du matin", substring = true)
        click("Supprimer quand même")
        until { box { media() }.none { it.id == "media-med" } }
        // Deleting with detach leaves the task without a media id.
        assertEquals(null, box { tasks() }.single { it.id == "task-med" }.draft.content.mediaId)
    }

    @Test
    @Config(shadows = [Microphone::class])
    fun aRecordedSoundIsNamedAndSentToTheBox() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val sound = File(app.cacheDir, "heard.m4a").apply { writeBytes(ByteArray(1500)) }
        // Microphone.heard is made to return this 1500-byte file, and exactly that size is
        // expected on the box.
        Microphone.heard = { sound }
        compose.setContent { MediaCenter(api, onBack = {}) }
        shown("eau.m4a")
        click("🎙 Audio")
        click("Arrêter")
        shown("Message vocal enregistré")
        click("Envoyer")
        shown("✅ Son bien reçu par le boîtier")
        // Recordings are named starting with "Audio du".
        assertEquals(1500L, box { media() }.single { it.filename.startsWith("Audio du") }.size)
    }

    @Test
    fun failedUploadIsKeptAndSentAgain() {
        Robolectric.setupContentProvider(CacheDocuments::class.java, "docs")
        compose.setContent { MediaCenter(api, onBack = {}) }
        shown("eau.m4a")
        // Takes the box offline on the server, so the upload fails and is kept, with retry and
        // give-up choices.
        server.setBoxOnline("K7MPQ2XD", false)
        pick("📁 Fichier", "bonjour.m4a", ByteArray(300))
        shown("⚠ L'envoi a échoué")
        shown("Abandonner")
        // Back online, "Réessayer" sends the kept file.
        server.setBoxOnline("K7MPQ2XD", true)
        click("Réessayer")
        shown("✅ Son bien reçu par le boîtier")
        assertEquals(300L, box { media() }.single { it.filename == "bonjour.m4a" }.size)
    }
}
