/*
 * Logs a user in by trying the server, then the box directly, then the tablet's offline cache, and
 * stops at the first definite answer. A network path falls through only when its ApiException is
 * marked unreachable. Any other error is a refusal that ends the attempt, so a wrong password on
 * the server never reaches the cache. Every online success stores the credentials and purges old
 * cache entries through remember.
 */
package fr.alvoro.core

import org.json.JSONObject

/**
 * Connexion utilisateur avec repli serveur → boîtier → cache hors ligne.
 */
class LoginFlow(
    private val serverUrl: String,
    private val boxUrl: String?,
    private val cache: OfflineLogins,
    private val offlineDays: Int,
) {
    /**
     * Only the login is trimmed; the password is checked for emptiness exactly as given.
     */
    suspend fun login(login: String, password: String): LoginOutcome {
        val id = login.trim()
        if (id.isEmpty() || password.isEmpty()) {
            return LoginOutcome.Refused("Identifiant et mot de passe requis")
        }

        // 1. Chemin normal : le serveur.
        val serverFailure = try {
            val session = ApiClient(serverUrl, null).login(id, password)
            remember(id, password, session)
            return LoginOutcome.Connected(session)
        } catch (e: ApiException) {
            if (!e.unreachable) return LoginOutcome.Refused(e.message ?: "")
            // The unreachable exception becomes serverFailure and is kept for the final refusal
            // message.
            e
        }

        // 2. Repli : le boîtier en direct.
        if (!boxUrl.isNullOrBlank()) {
            try {
                val http = JsonHttp(boxUrl, null, 5)
                val body = JSONObject().put("login", id).put("password", password)
                // The resulting session is tagged "box".
                val json = http.request("POST", "/auth/login", body)
                val session = UserSession.fromLogin(json, "box")
                remember(id, password, session)
                return LoginOutcome.Connected(session)
            } catch (e: ApiException) {
                // A reachable box that refuses ends the attempt. An unreachable box falls through
                // to the cache, and so does a blank box address.
                if (!e.unreachable) return LoginOutcome.Refused(e.message ?: "")
            }
        }

        // 3. Tous les chemins en réseau sont fermés : le cache local.
        val cached = cache.inspect(id, password, offlineDays)
        // An offline login is granted only when the cache holds this login with a matching
        // password within the offlineDays window.
        if (cached is CacheCheck.Allowed) return LoginOutcome.Offline(cached.account)

        // The refusal joins three parts. For example, an unknown login with no box address gives
        // "Serveur injoignable. Aucune adresse de boîtier connue. Aucune connexion de …".
        val base = if (serverFailure.unreachable) "Serveur injoignable" else serverFailure.message ?: ""
        val box = if (boxUrl.isNullOrBlank()) "Aucune adresse de boîtier connue." else "Le boîtier ne répond pas non plus."
        val detail = when (cached) {
            CacheCheck.Unknown -> "Aucune connexion de « $id » n'est enregistrée sur cette tablette : connecte-toi une première fois quand le serveur ou le boîtier répond."
            CacheCheck.Expired -> "La connexion de « $id » enregistrée sur cette tablette a expiré (plus de $offlineDays jours)."
            CacheCheck.WrongPassword -> "Le mot de passe ne correspond pas à celui enregistré sur cette tablette."
            is CacheCheck.Allowed -> ""
        }
        return LoginOutcome.Refused("$base. $box $detail")
    }

    /**
     * Caches the account with its credentials after an online success. It then drops entries older
     * than offlineDays, the same window that inspect enforces.
     */
    private fun remember(login: String, password: String, session: UserSession) {
        cache.put(login, password, session.account)
        cache.purge(offlineDays)
    }
}
