/*
 * Lists tablets and checks each one's online status concurrently, preserving list order.
 */
package fr.alvoro.aidant

import fr.alvoro.core.ApiClient
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun loadTabletEntries(client: ApiClient): List<TabletEntry> = coroutineScope {
    client.tablets().map { t ->
        async {
            // A failed status check yields null, not failure.
            TabletEntry(t.id, t.label, runCatching { client.isTabletOnline(t.id) }.getOrNull())
        }
    }.awaitAll()
}
