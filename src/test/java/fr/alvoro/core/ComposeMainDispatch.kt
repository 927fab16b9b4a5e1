package fr.alvoro.core

import android.app.Application
import android.content.ComponentName
import android.os.Handler
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Compose's AndroidUiDispatcher.Main lives as long as the JVM, but Robolectric empties the main
 * looper after each test. A dispatch it had posted there just then (a screen's call ending after
 * the test) is lost, and it waits for it forever: Compose state written outside a coroutine is
 * then never applied and the next screens never get idle. Posts that dispatch again.
 */
fun resumeComposeMainDispatch() {
    val main = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
    fun field(name: String) = main.javaClass.getDeclaredField(name).apply { isAccessible = true }
    if (field("scheduledTrampolineDispatch").getBoolean(main))
        (field("handler").get(main) as Handler).post(field("dispatchCallback").get(main) as Runnable)
}

/**
 * Makes the screens' coroutines resume on the test's thread, as they do on a phone's main thread:
 * give [dispatcher] to the compose rule (inside this rule); each wait for the UI runs those that
 * are due. It also registers the compose rule's activity, which is in no manifest of these tests,
 * and resumes Compose's main dispatch lost by an earlier test. The compose rule's own dispatcher resumes them on the IO thread that ended their call;
 * Compose, told of their changes from there while it composes or measures on the test's thread,
 * then misses some (a list left as it was before the box answered).
 */
class MainThreadEffects : ExternalResource() {
    val dispatcher = StandardTestDispatcher()
    private val pump = object : IdlingResource {
        override fun getName() = "screen coroutines"
        override fun isIdleNow() = true.also { dispatcher.scheduler.runCurrent() }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
    }

    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        resumeComposeMainDispatch()
        IdlingRegistry.getInstance().register(pump)
    }

    override fun after() {
        IdlingRegistry.getInstance().unregister(pump)
    }
}
