/*
 * Runs a suspend block while a sibling timer coroutine in the same coroutineScope reports slowness
 * once the threshold passes.
 */
package fr.alvoro.creator

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Une opération lente ne doit pas ressembler à une app bloquée : au-delà
// du seuil, onSlow(true) est appelé ; à la fin (succès ou échec), le
// minuteur est annulé et onSlow(false) est appelé.
const val SLOW_NOTICE_MS = 1200L

suspend fun <T> withSlowNotice(
    onSlow: (Boolean) -> Unit,
    thresholdMs: Long = SLOW_NOTICE_MS,
    block: suspend () -> T
): T = coroutineScope {
    val timer = launch {
        delay(thresholdMs)
        onSlow(true)
    }
    try {
        block()
    } finally {
        // Without this cancel, coroutineScope would wait out the rest of the delay and then call
        // onSlow(true) after onSlow(false).
        timer.cancel()
        onSlow(false)
    }
}
