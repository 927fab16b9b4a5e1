package fr.alvoro.core

import android.os.Handler
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor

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
