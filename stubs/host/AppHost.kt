/*
 * Stands in for the phone that runs an app: under Robolectric the manifest's Application runs, the
 * stand-ins of stubs/ start on loopback (server and boxes with their settings pointed at them, the
 * keystore, the boxes' Bluetooth, the camera, the phone's documents, microphone and package
 * installer), then the launcher's intent opens the app. Typed commands are read from standard
 * input, one a line, until it ends (see COMMANDS); after each the texts on screen are printed and
 * a PNG of the screen is saved. The phone runs in French (fr-FR). The app's requests for a file, a
 * filmed video or a recorded sound are answered as the phone's picker, camera or microphone would.
 * Which app runs is decided by the class path (its com/android/tools/test_config.properties). Run
 * it with JUnitCore.
 */
package fr.alvoro.stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import fr.alvoro.core.ApiClient
import fr.alvoro.core.AppPrefs
import java.io.File
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR-w360dp-h780dp-xhdpi", shadows = [Microphone::class, PhoneInstaller::class])
class AppHost {
    @get:Rule
    val ui = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()
    private val scenarios = ArrayList<ActivityScenario<Activity>>()
    private val shots = File(System.getProperty("host.shots", "target/shots")).apply { mkdirs() }
    private var step = 0
    /** The file readied by `pick` for the app's next file request. */
    private var picked: File? = null

    @Test
    fun run() {
        val seed = File("stubs/server/seed.json")
        val server = StubServer(0, seed).apply { start() }
        try {
            Locale.setDefault(Locale.FRANCE)
            AndroidKeyStoreStub.install()
            Documents.install()
            Microphone.heard = { picked.also { picked = null; println("  (the microphone hears: ${it ?: "nothing"})") } }
            AppPrefs(app).serverUrl = server.url
            // The person has granted what the app asks for.
            val asked = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
            shadowOf(app).grantPermissions(*asked.orEmpty())
            val boxes = JSONObject(seed.readText()).getJSONArray("boxes")
            for (i in 0 until boxes.length()) boxes.getJSONObject(i).let { BoxRadio.install(server, it.getString("labelId"), it.optBoolean("online")) }
            println("${app.packageName} (${app.javaClass.name}): server ${server.url}, box ${server.boxUrl}, shots in $shots")
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: return println("${app.packageName}: its manifest names no launcher activity")
            ui.mainClock.autoAdvance = false
            open(launch)
            show("start")
            for (line in generateSequence(::readLine).map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
                println("> $line")
                val verb = line.substringBefore(' ')
                val arg = line.substringAfter(' ', "").trim()
                when (verb) {
                    "tap" -> find(arg, hasClickAction(), any)?.performClick()
                    "type" -> find(arg.substringBefore('=').trim(), hasSetTextAction())
                        ?.performTextReplacement(arg.substringAfter('=', "").trim())
                    "swipe" -> find(arg, any)?.performTouchInput { swipeLeft() }
                    "back" -> back()
                    "scan" -> Camera.show(arg.ifEmpty { null })
                    "pick" -> picked = File(arg).absoluteFile
                    "wait" -> pass(arg.toLongOrNull() ?: 1000)
                    "shot" -> Unit
                    "box" -> arg.substringAfter(' ').trim().let { label ->
                        when (arg.substringBefore(' ')) {
                            "reset" -> BoxRadio.pressReset(label)
                            "unplug" -> BoxRadio.plug(label, false)
                            "plug" -> BoxRadio.plug(label, true)
                            else -> println(COMMANDS)
                        }
                    }
                    "tablet" -> runBlocking { ApiClient(server.url, null).pairingStart("", arg) }
                        .let { println("  (the tablet « $arg » shows the code ${it.code})") }
                    "answer" -> server.answerCall()?.let { (token, name) -> LiveKitRooms.answer(token) { println("  ($name: the caller hung up)") } }
                        ?: println("no call is ringing")
                    else -> println(COMMANDS)
                }
                follow()
                if (current() == null) return println("(the app has no activity left)")
                show(if (verb == "shot") arg.ifEmpty { "shot" } else verb)
            }
        } finally {
            // A fault of the closing must not hide the error that ended the start.
            scenarios.forEach { runCatching { it.close() }.onFailure { e -> println("(closing: $e)") } }
            server.stop()
        }
    }

    private val any = SemanticsMatcher("any") { true }

    /**
     * The node showing [text] (or so described), of the first kind that has one, the window in front
     * first: exact text first; `#n` is the n-th clickable on screen. One that a list has not shown yet
     * is scrolled to, then scrolled wholly into view.
     */
    private fun find(text: String, vararg kinds: SemanticsMatcher): SemanticsNodeInteraction? {
        val id = seek(text, kinds) ?: scrolledTo(text, kinds) ?: return null.also { println("not on screen: $text") }
        reveal(id)
        return ui.onNode(SemanticsMatcher("#$id") { it.id == id })
    }

    private fun seek(text: String, kinds: Array<out SemanticsMatcher>): Int? {
        Regex("#(\\d+)").matchEntire(text)?.let { return clickables().getOrNull(it.groupValues[1].toInt() - 1)?.id }
        val exact = hasText(text) or hasContentDescription(text) or SemanticsMatcher(text) { words(it) == text }
        val loose = hasText(text, substring = true, ignoreCase = true) or hasContentDescription(text, substring = true, ignoreCase = true) or
            SemanticsMatcher(text) { words(it).contains(text, ignoreCase = true) }
        for (root in roots().reversed()) {
            val nodes = all(root.semanticsOwner.rootSemanticsNode)
            for (m in listOf(exact, loose)) for (k in kinds) nodes.firstOrNull { (k and m).matches(it) }?.let { return it.id }
        }
        return null
    }

    /** Scrolls each list in front down to its end, then up to its start, until [text] shows. */
    private fun scrolledTo(text: String, kinds: Array<out SemanticsMatcher>): Int? {
        for (list in nodes(roots().reversed()).filter { SemanticsActions.ScrollBy in it.config })
            for (way in listOf(1f, -1f)) while (scroll(list.id, way)) seek(text, kinds)?.let { return it }
        return null
    }

    /** Scrolls the list [id] by most of its height ([way] 1 down, -1 up); false once it no longer moves. */
    private fun scroll(id: Int, way: Float): Boolean {
        val list = node(id) ?: return false
        val at = list.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.value?.invoke()
        list.config[SemanticsActions.ScrollBy].action?.invoke(0f, way * list.size.height * 0.8f)
        pass(500)
        return node(id)?.config?.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.value?.invoke() != at
    }

    /** Scrolls the lists that hold node [id] until it is wholly in their view. */
    private fun reveal(id: Int) {
        val target = node(id) ?: return
        for (list in generateSequence(target.parent) { it.parent }.filter { SemanticsActions.ScrollBy in it.config }) {
            val at = node(id) ?: return
            val top = at.positionInRoot.y
            val view = list.boundsInRoot
            val dy = when {
                top < view.top -> top - view.top
                top + at.size.height > view.bottom -> minOf(top + at.size.height - view.bottom, top - view.top)
                else -> 0f
            }
            if (dy != 0f) list.config[SemanticsActions.ScrollBy].action?.invoke(0f, dy).also { pass(500) }
        }
    }

    private fun node(id: Int) = nodes().firstOrNull { it.id == id }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)

    /** The nodes of the Compose screens [of], in the order printed. */
    private fun nodes(of: List<ViewRootForTest> = roots()) = of.flatMap { all(it.semanticsOwner.rootSemanticsNode) }

    /** What can be tapped on screen, in the order printed. */
    private fun clickables() = nodes().filter { SemanticsActions.OnClick in it.config }

    /** Back goes to the window in front: a dialog, else the activity. */
    @Suppress("DEPRECATION")
    private fun back() {
        dialog()?.let { return it.onBackPressed() }
        activity()?.let { (it as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed() ?: it.onBackPressed() }
    }

    private fun open(intent: Intent) {
        scenarios += ActivityScenario.launch<Activity>(intent)
        settle()
    }

    /** Starts, as Android would, the app's own activities that the app asked for. */
    private fun follow() {
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: return
            val info = app.packageManager.resolveActivity(next, 0)?.activityInfo
            if (info?.packageName == app.packageName) open(Intent(next).setClassName(app, info.name))
            else if (next.action in ANSWERED) answer(next)
            else println("  (started outside the app: $next)")
        }
    }

    /**
     * Answers a file or video request as the phone's picker or camera would: with the file readied
     * by `pick` (to read, to write in, or filmed into the Uri the app hands the camera), else
     * cancelled, as when the person backs out.
     */
    private fun answer(request: Intent) {
        val file = picked.also { picked = null }
        println("  (${request.action}: ${file ?: "cancelled"})")
        val result = when {
            file == null -> null
            request.action == MediaStore.ACTION_VIDEO_CAPTURE -> Intent().also {
                @Suppress("DEPRECATION") val out = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
                app.contentResolver.openOutputStream(out)!!.use { o -> file.inputStream().use { it.copyTo(o) } }
            }
            else -> Intent().setData(Documents.uri(file))
        }
        shadowOf(activity()).receiveResult(request, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
    }

    /**
     * The activity in front; one that finished is destroyed, as Android would. A destroyed one's
     * scenario is let go: it would take up the next activity started with the same intent.
     */
    private fun current(): ActivityScenario<Activity>? {
        scenarios.filter { s -> s.state != Lifecycle.State.DESTROYED && run { var f = false; s.onActivity { f = it.isFinishing }; f } }
            .forEach { it.close() }
        scenarios.removeAll { it.state == Lifecycle.State.DESTROYED }
        return scenarios.lastOrNull()
    }

    private fun activity(): Activity? {
        var a: Activity? = null
        current()?.onActivity { a = it }
        return a
    }

    /**
     * Lets [ms] pass, for the app's clock and for the stand-ins' threads. Meanwhile frames come at
     * the phone's rate: Robolectric otherwise draws at once a frame asked for during a frame, and
     * Compose's animations only move with ui.mainClock, after; so a layout that changes every
     * frame while an animation stands halfway (a focused field's label, in a dialog) would never
     * let the time end. Elsewhere frames stay immediate, as an activity's start needs.
     */
    private fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            val d = minOf(left, 50L)
            Thread.sleep(d)
            ShadowChoreographer.setPaused(true)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d))
            ShadowChoreographer.setPaused(false)
            ui.mainClock.advanceTimeBy(d)
            left -= d
            follow()
        }
    }

    /** Waits until the texts on screen stay the same for 400 ms (at most 8 s). */
    private fun settle() {
        var last = texts()
        var still = 0
        var waited = 0
        while (still < 4 && waited < 8000) {
            pass(100)
            waited += 100
            val now = texts()
            if (now == last) still++ else { still = 0; last = now }
        }
    }

    /** The Compose screens in front: the front activity's and its dialog's. */
    private fun roots(): List<ViewRootForTest> {
        fun inside(v: View): List<ViewRootForTest> =
            (v as? ViewRootForTest)?.let(::listOf) ?: (v as? ViewGroup)?.children?.flatMap(::inside)?.toList().orEmpty()
        return listOfNotNull(activity()?.window?.decorView, dialog()?.window?.decorView).flatMap(::inside)
    }

    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun texts(): List<String> {
        val clickables = clickables()
        val repeated = clickables.groupingBy(::words).eachCount().filterValues { it > 1 }.keys
        return nodes().mapNotNull { n ->
            val rank = clickables.indexOfFirst { it.id == n.id } + 1
            line(n, if (words(n).isEmpty()) "#$rank" else if (words(n) in repeated) "${words(n)} #$rank" else words(n))
        }.ifEmpty { listOf("(no Compose screen)") }
    }

    private fun words(n: SemanticsNode) = (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    /**
     * A node's line if it shows something: [clickable] (blank or repeated ones with #rank, as `tap #3`
     * takes them), label: «field text», (toggle or selected state).
     */
    private fun line(n: SemanticsNode, clickable: String): String? {
        val c = n.config
        val text = words(n)
        val field = c.getOrNull(SemanticsProperties.EditableText)?.text
        val state = c.getOrNull(SemanticsProperties.ToggleableState)?.let { " ($it)" }
            ?: c.getOrNull(SemanticsProperties.Selected)?.let { if (it) " (selected)" else "" } ?: ""
        return when {
            field != null -> "$text: «$field»"
            SemanticsActions.OnClick in c -> "[$clickable]$state"
            text.isEmpty() -> null
            else -> text + state
        }
    }

    private fun show(name: String) {
        settle()
        val a = activity()
        println("--- ${a?.javaClass?.simpleName} ---")
        texts().forEach(::println)
        val root = a?.window?.decorView?.takeIf { it.width > 0 } ?: return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        dialog()?.window?.decorView?.let { d ->
            canvas.drawColor(0x99000000.toInt())
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
        }
        val file = File(shots, "%02d-%s.png".format(step++, name))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png: $file")
    }

    companion object {
        const val COMMANDS = "commands: tap <text> | tap #n | type <label> = <text> | swipe <text> | back | scan [code] | pick <file> | wait <ms> | shot [name]" +
            " | box reset|unplug|plug <label> | tablet <name> | answer"
        private val ANSWERED = setOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_CREATE_DOCUMENT, MediaStore.ACTION_VIDEO_CAPTURE)
    }
}
