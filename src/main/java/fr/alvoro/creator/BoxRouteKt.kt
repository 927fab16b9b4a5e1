@file:JvmName("BoxRouteKt")

package fr.alvoro.creator

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Choisit la route vers la box : le direct s'il est permis et que l'URL
 * répond (`GET /health`), sinon le relais du serveur quand l'URL du serveur
 * et le foyer sont connus, sinon aucune route.
 */
suspend fun chooseBoxRoute(
    directUrl: String?,
    serverUrl: String,
    householdId: String?,
    probeMs: Long = 2000L,
    onLocalNetwork: Boolean = true
): BoxRoute? {
    val direct = directUrl?.trim()?.trimEnd('/').orEmpty()
    if (onLocalNetwork && direct.isNotEmpty() && boxAnswers(direct, probeMs))
        return BoxRoute(direct, false)
    val server = serverUrl.trim().trimEnd('/')
    if (server.isNotEmpty() && !householdId.isNullOrBlank())
        return BoxRoute("$server/api/relay/$householdId", true)
    return null
}

private suspend fun boxAnswers(base: String, timeoutMs: Long) = withContext(Dispatchers.IO) {
    runCatching {
        OkHttpClient.Builder()
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()
            .newCall(Request.Builder().url("$base/health").build())
            .execute()
            .use { it.isSuccessful }
    }.getOrDefault(false)
}
