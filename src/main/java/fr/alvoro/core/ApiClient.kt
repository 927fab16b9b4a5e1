/*
 * Decides whether a failed request may be retried silently, weighing the remaining patience budget
 * against whether the request could have reached the server.
 */
package fr.alvoro.core

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException

/**
 * Silent-transport retry policy.
 *
 * No retry once the next delay would exceed the patience budget. Otherwise:
 *  - GET is idempotent → any connection-level failure is safe to repeat;
 *  - non-GET is retried ONLY when the request never reached the server
 *    (connect refused / unknown host / no route) — a post-send failure may have
 *    been applied, so replaying a mutation could double-apply it.
 */
internal fun shouldRetry(
    method: String,
    error: IOException,
    elapsedMs: Long,
    patienceMs: Long,
    retryDelayMs: Long,
): Boolean {
    // The comparison is inclusive, so with elapsed 8000, delay 2000 and patience 10000 the sum
    // equals the budget and no retry happens.
    if (elapsedMs + retryDelayMs >= patienceMs) return false
    // Any other IOException, such as a read timeout, counts as possibly delivered.
    val neverReached = error is ConnectException || error is UnknownHostException || error is NoRouteToHostException
    return method == "GET" || neverReached
}
