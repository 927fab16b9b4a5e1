/*
 * Walks each settings section of SettingsScreen through Compose UI tests under Robolectric, with a
 * StubServer serving both the account server and the box. open signs an account in, loads a
 * LiveAidantSession on a Main-dispatcher scope and sets the screen as content; see, tap and type
 * then poll the semantics tree for up to 15 seconds before acting. Results are checked on screen
 * and by querying the server and the box directly through ApiClient and CreatorApi. Those helpers
 * read the token stored by open, so they only work after it. A few tests drive the box API before
 * opening a section, and one builds a detail screen against a LoopbackServer.
 */
package fr.alvoro.aidant

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.allViews
import androidx.test.core.app.ApplicationProvider
import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.BackupSecrets
import fr.alvoro.core.HaaThemeMode
import fr.alvoro.core.HaaThemed
import fr.alvoro.core.LoopbackServer
import fr.alvoro.core.MainThreadEffects
import fr.alvoro.core.ThemeSettings
import fr.alvoro.creator.CreatorApi
import fr.alvoro.installer.MainActivity
import fr.alvoro.stubs.AndroidKeyStoreStub
import fr.alvoro.stubs.StubServer
import io.livekit.android.renderer.TextureViewRenderer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each settings section walked through the screen, with a real session on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class SettingsScreenTest {
    /**
     * Its dispatcher is handed to the compose rule, and the rule chain below makes it the outer
     * rule, so it wraps the compose rule's whole setup and teardown.
     */
    private val effects = MainThreadEffects()
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<ComponentActivity>(effects.dispatcher)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(effects).around(compose)
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * SupervisorJob keeps one failed child from cancelling the session's other work; the scope is
     * cancelled in stop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var stub: StubServer
    /**
     * Set by open; box and marie read its session, so they need open to have run first.
     */
    private lateinit var prefs: AppPrefs

    @Before
    fun start() {
        AndroidKeyStoreStub.install()
        stub = StubServer(0, File("stubs/server/seed.json")).apply { start() }
    }

    @After
    fun stop() {
        // The scope is cancelled before the server stops, so no session work keeps running against
        // a stopped server.
        scope.cancel()
        stub.stop()
    }

    /** Signs [login] in and shows the settings of its session, opened at [section]. */
    private fun open(section: String?, login: String = "marie", password: String = "Marie-2026") {
        // The box address is written directly, so the settings reach the box at boxUrl without any
        // route resolution.
        prefs = AppPrefs(context).apply { serverUrl = stub.url; boxUrl = stub.boxUrl }
        prefs.session = runBlocking { ApiClient(stub.url, null).login(login, password) }
        // Loaded as the activity does when it resumes.
        val session = LiveAidantSession(context, scope) {}.apply { refresh() }
        // System bars are not synced and the back callback does nothing, since only the screen's
        // own content is under test.
        compose.setContent { HaaThemed(ThemeSettings(prefs), syncSystemBars = false) { SettingsScreen(session) {} } }
        // A null section leaves the screen on its list of sections.
        section?.let { tap(it) }
    }

    /**
     * Talks to the box with the account token, to check what the screens saved.
     */
    private fun box() = CreatorApi(stub.boxUrl, prefs.session!!.token)

    /** Opens the cameras section once its lists are in: adding is enabled when the rooms came. */
    private fun openCameras() {
        open("Mes caméras")
        // Polls for up to 15 seconds, and the add button only counts once it is enabled.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("Ajouter une caméra") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * Returns once any node carries the text, whole or as a substring; after 15 seconds waitUntil
     * throws and fails the test.
     */
    private fun see(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
    private fun tap(text: String, index: Int = 0) {
        see(text)
        // The index picks among repeated labels, as when a confirmation repeats its button text
        // and index 1 is that second button. Scrolling fails on nodes outside a scroll container,
        // so that failure is ignored and the click still happens.
        compose.onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performClick()
    }
    private fun type(field: String, text: String) {
        see(field)
        // onNodeWithText needs exactly one match, and the replacement overwrites the whole field,
        // so typing into a field again drops the earlier value.
        compose.onNodeWithText(field).apply { runCatching { performScrollTo() } }.performTextReplacement(text)
    }

    @Test
    fun sectionsWithoutTheirRightStayClosed() {
        // Signed in as the other seeded account, with its own password.
        open(null, "paul", "Paul-2026!")
        see("Mes caméras")
        // Exactly two sections show the principal-only notice.
        compose.onAllNodesWithText("Réservé à l'aidant principal.").assertCountEquals(2)
        tap("Mon boîtier")
        // Tapping a closed section leaves the settings title on screen, while the cameras section
        // still opens.
        compose.onNodeWithText("⚙️ Réglages").assertExists()
        tap("Mes caméras")
        see("📹 Mes caméras")
    }

    @Test
    fun accountRefusesAWrongPasswordThenChangesItAndSignsOut() {
        open("Mon compte")
        type("Mot de passe actuel", "faux")
        type("Nouveau mot de passe", "Nouveau-2026")
        tap("Changer le mot de passe")
        // The wrong current password is refused first, then the correct one is tried while the new
        // password is still in its field.
        see("⚠ Mot de passe actuel incorrect")
        type("Mot de passe actuel", "Marie-2026")
        tap("Changer le mot de passe")
        see("✓ Mot de passe changé.")
        // login throws when it is refused, so this call succeeding proves the new password took
        // effect on the server.
        runBlocking { ApiClient(stub.url, null).login("marie", "Nouveau-2026") }
        tap("Se déconnecter")
        // The second match is the confirmation's button.
        tap("Se déconnecter", 1)
        // waitForIdle inside the check lets pending UI work run, and a fresh AppPrefs reads what
        // sign-out stored.
        compose.waitUntil(15_000) { compose.waitForIdle(); AppPrefs(context).session == null }
    }

    @Test
    fun appearancePicksTheModeOfThisDevice() {
        open("Apparence")
        tap("Sombre")
        see("✓ Sombre")
        assertEquals(HaaThemeMode.DARK, AppPrefs(context).themeMode)
    }

    @Test
    fun newAidantNeedsAGoodLoginAndPassword() {
        open("Aidants et droits")
        tap("Ajouter un aidant")
        // A single character is under the three-character minimum.
        type("Identifiant", "é")
        tap("Créer")
        see("⚠ Identifiant : 3 à 40 caractères (lettres, chiffres, . _ -).")
        type("Identifiant", "lea")
        // Five characters, under the eight required.
        type("Mot de passe provisoire", "court")
        tap("Créer")
        see("⚠ Mot de passe provisoire : 8 caractères minimum.")
        type("Mot de passe provisoire", "Lea-2026!")
        tap("Créer")
        see("Compte « lea » créé", substring = true)
        see("lea · lea")
    }

    @Test
    fun anAidantGetsARightANewPasswordThenIsDeleted() {
        open("Aidants et droits")
        see("Paul Martin · paul")
        tap("Droits")
        // One box a right, in the order of the list.
        compose.onAllNodes(isToggleable())[DELEGABLE_RIGHTS.indexOfFirst { it.key == "calendars" }].performClick()
        tap("Enregistrer")
        // Polls the server until the other account's rights include calendars.
        compose.waitUntil(15_000) { runBlocking { marie().aidantAccounts() }.single { it.login == "paul" }.rights.contains("calendars") }
        tap("Mot de passe")
        type("Mot de passe provisoire", "Paul-2027!")
        tap("Enregistrer")
        // Polls until login accepts the new temporary password.
        compose.waitUntil(15_000) { runCatching { runBlocking { ApiClient(stub.url, null).login("paul", "Paul-2027!") } }.isSuccess }
        tap("Supprimer")
        tap("Supprimer", 1)
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Paul Martin · paul").fetchSemanticsNodes().isEmpty() }
        // The server-side list must no longer hold that login.
        assertEquals(emptyList<String>(), runBlocking { marie().aidants() }.map { it.login }.filter { it == "paul" })
    }

    /**
     * ApiClient on the account server with the signed-in token, unlike box, which talks to the
     * box.
     */
    private fun marie() = ApiClient(stub.url, prefs.session!!.token)

    @Test
    fun tabletsAreListedAndOneIsRemoved() {
        open("Tablettes")
        see("Chambre")
        // The lowercase label is the row action, matched exactly, and the capitalised one is the
        // confirmation; the first row, Salon, goes and Chambre stays.
        tap("retirer")
        tap("Retirer")
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Salon").fetchSemanticsNodes().isEmpty() }
        see("Chambre")
    }

    @Test
    fun boxValuesRefuseOutOfRangeAndSaveOnlyTheChanges() {
        open("Rappels et tâches")
        val field = "Rattrapage après un redémarrage du boîtier (min)"
        // 500 is outside the 1 to 120 range that the message states.
        type(field, "500")
        tap("Enregistrer")
        see("⚠ Rattrapage après un redémarrage du boîtier : un nombre entier entre 1 et 120 (min).")
        type(field, "45")
        tap("Enregistrer")
        see("✓ Réglages enregistrés.")
        // The second section saves on its own, and afterwards the box must hold both changes.
        tap("Retour")
        tap("Médias")
        type("Conservation d'un média dans la corbeille (jours)", "60")
        tap("Enregistrer")
        see("✓ Réglages enregistrés.")
        val saved = runBlocking { box().settings() }
        assertEquals(45, saved["catchUpMinutes"])
        assertEquals(60, saved["mediaTrashDays"])
    }

    @Test
    fun backupFormProblemsThenASavedSetupAndPassword() {
        open("Sauvegarde")
        // An empty password is refused first, then one under 8 characters.
        tap("Sauvegarder")
        see("⚠ Choisis un mot de passe de sauvegarde : il protège ta configuration.")
        type("Mot de passe", "court")
        tap("Sauvegarder")
        see("⚠ Le mot de passe de sauvegarde doit faire 8 caractères au moins.")
        type("Mot de passe", "Sauve-2026")
        tap("Sauvegarder")
        see("Réglages enregistrés.")
        // The password is kept on the phone per account id, apart from the box setup checked next.
        assertEquals("Sauve-2026", BackupSecrets(context, prefs.session!!.account.id).password)
        assertEquals("usb-1", runBlocking { box().backupStatus() }.setup?.destination)
    }

    @Test
    fun aBackupRunsNowIsExportedToThePhoneAndAKeyIsFormatted() {
        open(null)
        // A backup setup is saved through the API first, so the run-now button has a destination
        // and a password.
        runBlocking { box().saveBackupSettings("usb-1", "daily", "03:00", "Sauve-2026") }
        tap("Sauvegarde")
        tap("Sauvegarder maintenant")
        // Polls until the box reports that its last run succeeded.
        compose.waitUntil(15_000) { runBlocking { box().backupStatus() }.last?.ok == true }
        val file = File(context.cacheDir, "export.haa")
        tap("Exporter sur ce téléphone")
        val picker = shadowOf(compose.activity)
        // The shadow captures the picker started for a result, and answering it with OK and a file
        // URI plays the user's choice of destination.
        picker.receiveResult(picker.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The export is done once the file has content.
        compose.waitUntil(15_000) { file.length() > 0 }
        tap("🧹 Formater en exFAT")
        tap("Continuer")
        tap("Effacer et formater")
        // Formatting ends when usb-2 reports itself available.
        compose.waitUntil(15_000) { runBlocking { box().backupDestinations() }.single { it.id == "usb-2" }.available }
    }

    @Test
    fun aWebDavCloudIsCheckedThenForgotten() {
        open("Sauvegarde")
        type("Adresse WebDAV (https://…)", "https://cloud.example/dav")
        type("Identifiant", "marie")
        type("Mot de passe d'application", "Cloud-2026")
        tap("Enregistrer")
        see("✅ Connexion vérifiée", substring = true)
        // The box stores the WebDAV address once the check passes, and forgetting it leaves no
        // settings.
        assertEquals("https://cloud.example/dav", runBlocking { box().webdavSettings() }?.url)
        tap("Oublier ce cloud")
        see("Pas encore réglé.")
        assertEquals(null, runBlocking { box().webdavSettings() })
    }

    @Test
    fun myBoxRestoreRefusesAWrongBackupPassword() {
        open(null)
        // A setup and one run give the restore screen a backup to choose.
        runBlocking { box().run { saveBackupSettings("usb-1", "daily", "03:00", "Sauve-2026"); runBackup() } }
        tap("Mon boîtier")
        tap("Restaurer une sauvegarde")
        see("Choisis la sauvegarde :")
        type("Mot de passe de la sauvegarde", "pas-le-bon")
        tap("Restaurer cette sauvegarde")
        see("⚠ Mot de passe de sauvegarde incorrect")
    }

    @Test
    fun myBoxClosesTheHouseThenCancelsItAndHandsTheWifiChangeOn() {
        open("Mon boîtier")
        tap("Fermer la maison")
        type("Ton mot de passe", "Marie-2026")
        tap("Confirmer")
        see("Fermeture prévue le", substring = true)
        tap("Annuler la fermeture")
        type("Ton mot de passe", "Marie-2026")
        tap("Confirmer")
        see("Fermer la maison")
        // After the cancellation, the server reports no pending closing.
        assertEquals(null, runBlocking { ApiClient(stub.url, prefs.session!!.token).householdClosing() })
        tap("Changer le Wi-Fi du boîtier")
        val started = shadowOf(compose.activity).nextStartedActivity
        // The Wi-Fi change is handed to MainActivity, with the box's label id as an extra.
        assertEquals("K7MPQ2XD", started.getStringExtra(MainActivity.EXTRA_WIFI_CHANGE_LABEL))
    }

    @Test
    fun theBoxIsReplacedThenTheBackupFileOfThePhoneRestoredOnIt() {
        open(null)
        val file = File(context.cacheDir, "sauvegarde.haa")
        // The task count before the replacement, compared again after the restore.
        val tasks = runBlocking { box().tasks() }.size
        // Marks the new label online so the replacement flow can attach it.
        stub.setBoxOnline("R9CZ5HVE", true)
        // The old box's backup is exported to a phone file before the replacement, to be restored
        // onto the new box later.
        runBlocking { box().run { saveBackupSettings("usb-1", "daily", "03:00", "Sauve-2026"); file.outputStream().use { exportBackup(it) } } }
        tap("Mon boîtier")
        tap("Remplacer le boîtier")
        tap("J'ai mon nouveau boîtier →")
        type("Identifiant du boîtier", "R9CZ5HVE")
        type("Code d'appairage", "M2PX7KDQ4WHTN8ZRJ3CE")
        tap("Continuer →")
        type("Mot de passe", "Marie-2026")
        tap("Remplacer le boîtier")
        see("Es-tu sûr ?")
        // Second match: the button of the confirmation dialog.
        tap("Remplacer le boîtier", 1)
        see("✅ Le nouveau boîtier est rattaché à ta maison.")
        // The household now points at the new label.
        assertEquals("R9CZ5HVE", runBlocking { ApiClient(stub.url, prefs.session!!.token).householdBox() }.labelId)
        tap("Restaurer ma sauvegarde")
        tap("Envoyer un fichier depuis le téléphone")
        val picker = shadowOf(compose.activity)
        picker.receiveResult(picker.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        see("Fichier du téléphone prêt ✅")
        type("Mot de passe de la sauvegarde", "Sauve-2026")
        tap("Restaurer cette sauvegarde")
        // The phone reads the box's progress once it has had time to restart.
        compose.waitUntil(15_000) {
            // Each check advances the Compose clock by a second, so delays in the progress polling
            // elapse without real waiting.
            compose.mainClock.advanceTimeBy(1_000)
            compose.onAllNodesWithText("✅ Sauvegarde restaurée").fetchSemanticsNodes().isNotEmpty()
        }
        // The box holding the same number of tasks shows that the backup was restored onto it.
        assertEquals(tasks, runBlocking { box().tasks() }.size)
    }

    @Test
    fun sensorNameMustNotBeBlank() {
        open("Mes capteurs")
        see("Prise bouilloire")
        tap("Renommer")
        // A name of only spaces counts as blank and is refused with the 1 to 60 character message.
        type("Nom du capteur", "   ")
        tap("Enregistrer")
        see("⚠ Nom du capteur : entre 1 et 60 caractères.")
        type("Nom du capteur", "Bouilloire")
        tap("Enregistrer")
        // The old name leaving the list shows that the rename was saved.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Prise bouilloire").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun sensorsArePairedPlacedInARoomAndRemoved() {
        open("Mes capteurs")
        tap("Ajouter un capteur")
        // The add mode is opened and stopped again before the room is set.
        see("Ajout ouvert encore", substring = true)
        tap("Arrêter l'ajout")
        see("Ajouter un capteur")
        tap("Pièce")
        tap("Cuisine")
        tap("Enregistrer")
        // Polls the box until a sensor sits in room-cuisine.
        compose.waitUntil(15_000) { runBlocking { box().sensors() }.sensors.any { it.roomId == "room-cuisine" } }
        tap("Retirer")
        // The last match is the confirmation's button.
        compose.onAllNodesWithText("Retirer").onLast().performClick()
        // Waits until the box lists exactly two sensors after the removal.
        compose.waitUntil(15_000) { runBlocking { box().sensors() }.sensors.size == 2 }
    }

    @Test
    fun aSensorIsAskedAPropertyThenSentAFreeCommand() {
        open("Mes capteurs")
        tap("Prise bouilloire")
        see("Propriétés de l'appareil")
        tap("Lire")
        see("Demande envoyée", substring = true)
        type("Objet JSON", "{\"state\":\"OFF\"}")
        tap("Envoyer")
        see("Envoyer cette commande libre ?")
        // The second match confirms the free command in the dialog.
        tap("Envoyer", 1)
        see("✅ Commande envoyée.")
        // The box's state property now reads OFF.
        assertEquals("OFF", runBlocking { box().sensorDetail("sensor-prise") }.values.single { it.property == "state" }.value)
    }

    @Test
    fun numericSensorCommandOutOfBoundsIsNotSent() {
        // One numeric, writable property bounded 0 to 10, served at the detail route.
        val detail = """{"id":"s1","name":"Détecteur","exposes":[{"property":"sensitivity","type":"numeric",""" +
            """"access":["écriture"],"min":0,"max":10}]}"""
        LoopbackServer().route("/sensors/s1/detail") { 200 to detail }.start().use { s ->
            compose.setContent { SensorDetailScreen({ CreatorApi(s.url, "tok") }, "s1", {}) }
            // 15 is over the maximum of 10, so a hint shows and OK stays disabled, and nothing is
            // sent.
            type("Valeur de 0 à 10", "15")
            see("Au plus 10.")
            compose.onNodeWithText("OK").assertIsNotEnabled()
        }
    }

    @Test
    fun cameraFormRefusesAnAddressThatIsNotRtsp() {
        openCameras()
        tap("Ajouter une caméra")
        type("Nom affiché", "Entrée")
        type("Flux de qualité (RTSP)", "http://camera-entree.local/1")
        tap("Enregistrer")
        see("⚠ L'adresse du flux commence par rtsp://")
        type("Flux de qualité (RTSP)", "rtsp://camera-entree.local/1")
        tap("Enregistrer")
        compose.waitUntil(15_000) { runBlocking { box().cameraConfigs() }.any { it.name == "Entrée" } }
    }

    @Test
    fun aCameraFoundOnTheNetworkIsAddedWithItsOnvifStreams() {
        openCameras()
        tap("Ajouter une caméra")
        tap("🔎 Chercher les caméras du réseau")
        // The credentials are typed before the found camera is chosen, and the chosen stream
        // address must be saved with them.
        type("Identifiant de la caméra", "admin")
        type("Mot de passe de la caméra", "entree-2026")
        tap("Caméra entrée · camera-entree.local")
        see("rtsp://camera-entree.local:554/main")
        tap("Enregistrer")
        compose.waitUntil(15_000) {
            runBlocking { box().cameraConfigs() }.any { it.address == "rtsp://camera-entree.local:554/main" && it.hasCredentials }
        }
    }

    @Test
    fun aCameraIsRenamedHiddenFromPaulAndDeleted() {
        openCameras()
        tap("Modifier")
        type("Nom affiché", "Salon")
        tap("Enregistrer")
        tap("Partager")
        see("Paul Martin")
        // The last toggle is taken as the other aidant's share, and turning it off leaves the
        // camera's access list empty.
        compose.onAllNodes(isToggleable()).onLast().performClick()
        tap("Enregistrer")
        compose.waitUntil(15_000) { runBlocking { box().cameraConfigs() }.single().let { it.name == "Salon" && it.access.isEmpty() } }
        tap("Supprimer")
        compose.onAllNodesWithText("Supprimer").onLast().performClick()
        compose.waitUntil(15_000) { runBlocking { box().cameraConfigs() }.isEmpty() }
    }

    @Test
    fun aCameraIsWatchedLiveAndReleasedOnClose() {
        openCameras()
        // The second matching button opens the player.
        tap("Regarder", 1)
        // The box put the camera in its room: the player shows its video.
        compose.waitUntil(15_000) {
            compose.waitForIdle()
            // A LiveKit TextureViewRenderer in the view tree shows the player is rendering the
            // camera.
            compose.activity.window.decorView.allViews.any { it is TextureViewRenderer }
        }
        val paul = runBlocking { ApiClient(stub.url, null).login("paul", "Paul-2026!") }.token
        val other = CreatorApi(stub.boxUrl, paul)
        // While this screen watches, the other account's start is refused. The cast fails the test
        // if the call succeeded or threw anything else.
        val busy = runCatching { runBlocking { other.startCamera("cam-salon") } }.exceptionOrNull() as ApiException
        assertEquals("busy", busy.errorCode)
        tap("Fermer")
        // Closing must release the camera, so the other account's start is retried until it
        // succeeds.
        compose.waitUntil(15_000) {
            compose.waitForIdle()
            runCatching { runBlocking { other.startCamera("cam-salon") } }.isSuccess
        }
    }
}
