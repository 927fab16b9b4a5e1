package fr.alvoro.core

/**
 * La session mémorisée, rafraîchie par [ApiClient.refresh] quand elle a expiré. Un refus du
 * serveur efface la session ; un serveur injoignable la garde pour plus tard.
 */
class SessionManager(private val store: SessionStore) {

    /** La session valide, rafraîchie au besoin, ou null s'il n'y en a pas. */
    suspend fun ensure(): UserSession? {
        val current = store.session ?: return null
        if (current.isValid()) return current
        val refreshToken = current.refreshToken ?: return null.also { store.session = null }
        return try {
            ApiClient(store.serverUrl, null).refresh(refreshToken).also { store.session = it }
        } catch (e: ApiException) {
            if (!e.unreachable) store.session = null
            null
        }
    }

    /** Un client du serveur porteur du jeton de la session. */
    suspend fun api(readTimeoutSec: Long = 15L): ApiClient {
        val session = ensure() ?: throw ApiException(401, "Session expirée : reconnecte-toi.")
        return ApiClient(store.serverUrl, session.token, readSeconds = readTimeoutSec)
    }
}
