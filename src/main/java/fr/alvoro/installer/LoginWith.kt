/*
 * Logs an installer in. If the server requires a code, the credentials are kept and the UI
 * switches to the code step; otherwise the session is saved.
 */
package fr.alvoro.installer

import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException
import kotlinx.coroutines.flow.update

/**
 * Connexion installateur. On autorise **uniquement** le rôle `installer` : les autres
 * comptes passent par l'app Home Autonomy Assistant.
 */
internal suspend fun InstallerViewModel.loginWith(server: String, login: String, password: String, totp: String) {
    val url = server.trim().trimEnd('/')
    val session = try {
        ApiClient(url, null).login(login.trim(), password, totp)
    } catch (e: ApiException) {
        // The credentials are kept for the retry from the code step, and the call returns without
        // an error.
        if (e.reason == "totp_required") {
            pendingLogin = Triple(url, login, password)
            _ui.update { it.copy(step = InstallStep.LOGIN_CODE, error = null) }
            return
        }
        // A wrong code keeps the code step on screen before the error is rethrown.
        if (e.reason == "totp_invalid") _ui.update { it.copy(step = InstallStep.LOGIN_CODE) }
        throw e
    }
    pendingLogin = null
    // The role is checked before anything is saved, so a non-installer session is never stored.
    if (session.account.role != "installer") {
        throw ApiException(403, "Ce compte n'est pas un compte installateur : utilise l'app Home Autonomy Assistant.")
    }
    prefs.serverUrl = url
    prefs.lastLogin = login.trim()
    prefs.session = session
    _ui.update { it.copy(serverUrl = url) }
    enterAccount(session)
}
