package fr.alvoro.installer

import android.Manifest
import android.app.Activity
import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.alvoro.core.ApiClient
import fr.alvoro.core.AppPrefs
import fr.alvoro.stubs.AndroidKeyStoreStub
import fr.alvoro.stubs.StubServer
import fr.alvoro.stubs.Totp
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Starts the server stand-in, then the installer app as a launcher would; finds, taps and types on its screens. */
@Config(qualifiers = "w411dp-h2400dp")
abstract class InstallerHarness {
    @get:Rule val rule = createEmptyComposeRule()
    val server = StubServer(0, File("stubs/server/seed.json"))
    val context: Application get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<Activity>? = null

    @Before fun startServer() {
        // androidx keeps the Application of the process's first view model; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        AndroidKeyStoreStub.install()
        // Granted before launch, so the app's Bluetooth scan and connection to BoxRadio are
        // permitted.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        server.start()
        // Points the app at this test's server before it is launched.
        AppPrefs(context).serverUrl = server.url
    }

    @After fun stopServer() {
        scenario?.close()
        server.stop()
    }

    fun launch() {
        // Closing the previous scenario first makes a second call act as an app restart, while
        // AppPrefs keeps what was stored.
        scenario?.close()
        scenario = ActivityScenario.launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    /** The installer's session, as a former sign-in left it. */
    fun signedIn() = runBlocking {
        // Logs in with the current TOTP code of SECRET and stores the session as a former run
        // would have; call it before launch.
        AppPrefs(context).session = ApiClient(server.url, null).login("installateur", "Installe-2026", Totp.code(SECRET))
    }

    /**
     * Collects Text and EditableText from every node of the unmerged tree. With no root on screen
     * it returns an empty list instead of failing.
     */
    fun texts(): List<String> = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes(atLeastOneRootRequired = false).flatMap { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }

    /** Waits, letting the app's clock run, until [done] holds. */
    fun waitUntil(what: String, done: () -> Boolean) {
        // 60 s of real time. Each round runs 200 ms of the app's main looper, then sleeps 20 ms so
        // the server's threads can answer.
        val end = System.nanoTime() + 60_000_000_000
        while (System.nanoTime() < end) {
            if (done()) return
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        // The failure lists the screen's texts to show where the flow stopped.
        fail("$what never showed; screen: ${texts()}")
    }

    /**
     * Substring match: for example ": $code" matches the message ending with that code.
     */
    fun waitFor(text: String) = waitUntil("text « $text »") { texts().any { text in it } }

    fun tap(text: String, substring: Boolean = false) {
        // Only an enabled clickable node counts, so a tap waits until its button is enabled. The
        // first match is scrolled to, then clicked.
        val node = hasText(text, substring) and hasClickAction() and isEnabled()
        waitUntil("button « $text »") { rule.onAllNodes(node).fetchSemanticsNodes(false).isNotEmpty() }
        rule.onAllNodes(node)[0].performScrollTo().performClick()
    }

    fun type(label: String, value: String) {
        val node = hasText(label) and hasSetTextAction()
        waitUntil("field « $label »") { rule.onAllNodes(node).fetchSemanticsNodes(false).isNotEmpty() }
        // Replaces the whole content, so typing into a field twice leaves only the second value.
        rule.onAllNodes(node)[0].performScrollTo().performTextReplacement(value)
    }

    /**
     * Finds a user record by login in the server's data; first throws if there is none.
     */
    fun user(login: String) = server.root.getJSONArray("users").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("login") == login }
    }

    companion object {
        /**
         * Key that signedIn and the tests compute authenticator codes from with Totp.code.
         */
        const val SECRET = "JBMRJ6EKCWZR0FQOGWITP2VPTILP1DCI"
        /**
         * Label identifiers with their backup codes: FREE and SECOND for new installations, HOME
         * for the box used in maintenance.
         */
        const val FREE_ID = "R9CZ5HVE"
        const val FREE_SECRET = "M2SS8QXE0WADF0AGR9TM"
        const val SECOND_ID = "W6TB3NQA"
        const val SECOND_SECRET = "H8PZ2YJV1KAW2XFV2MJG"
        const val HOME_ID = "K7MPQ2XD"
        const val HOME_SECRET = "T4P2GNNB1UF8HRQZ5FRX"
    }
}
