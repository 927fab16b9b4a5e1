/*
 * Finds the box's address on the local network: the address the box announced to the server
 * (ApiClient.boxLocalUrl), asked with this device's stored session. Null when nothing answers
 * within the time given, without a session, or when the server knows no address.
 */
package fr.alvoro.core

import android.content.Context
import kotlinx.coroutines.withTimeoutOrNull

object BoxDiscovery {
    /** L'URL locale du boîtier, ou null. */
    suspend fun discover(context: Context, timeoutMs: Long): String? = withTimeoutOrNull(timeoutMs) {
        runCatching { AppPrefs(context).sessions.api().boxLocalUrl() }.getOrNull()
    }
}
