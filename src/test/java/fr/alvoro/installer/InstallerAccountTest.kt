/*
 * Walks the installer sign-in screens through the shared harness: server address, login and
 * password, then a six-digit code computed from SECRET. AppPrefs is checked for the saved server
 * address and session, and the harness server's session map for the server side. The refusal test
 * meets a wrong role, a wrong password, a short code and a code for ten minutes ahead, each shown
 * on its own step. The last test forces a password change, reads the pending code secret the
 * server stored and activates it.
 */
package fr.alvoro.installer

import fr.alvoro.core.AppPrefs
import fr.alvoro.stubs.Totp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstallerAccountTest : InstallerHarness() {

    private fun typeCredentials(password: String) {
        // The address is typed with a trailing slash; the first test then finds it saved without
        // that slash.
        type("Adresse du serveur", server.url + "/")
        type("Identifiant", "installateur")
        type("Mot de passe", password)
        tap("Se connecter")
    }

    @Test
    fun signsInWithTheCodeStepThenLogsOutHereAndOnTheServer() {
        AppPrefs(context).serverUrl = ""
        launch()
        waitFor("Connexion installateur")
        typeCredentials("Installe-2026")
        waitFor("Saisis le code à 6 chiffres")
        type("Code", Totp.code(SECRET))
        tap("Valider")
        waitFor("Connecté : Camille Installatrice")
        assertEquals(server.url, AppPrefs(context).serverUrl)
        // Exactly one user session exists on the server after the sign-in.
        assertEquals(1, server.sessions.values.count { it.getString("kind") == "user" })

        tap("Se déconnecter")
        waitFor("Se connecter")
        assertNull(AppPrefs(context).session)
        // The local session is cleared at once, while the end of the server's session is waited
        // for.
        waitUntil("session ended on the server") { server.sessions.values.none { it.getString("kind") == "user" } }
    }

    @Test
    fun anotherRoleAWrongPasswordThenAWrongCodeAreRefusedOnTheirStep() {
        launch()
        type("Adresse du serveur", server.url)
        type("Identifiant", "marie")
        type("Mot de passe", "Marie-2026")
        tap("Se connecter")
        waitFor("Ce compte n'est pas un compte installateur")
        assertNull(AppPrefs(context).session)
        typeCredentials("Installe-2025")
        waitFor("Identifiant ou mot de passe incorrect")
        assertTrue(texts().contains("Se connecter"))
        typeCredentials("Installe-2026")
        waitFor("Saisis le code à 6 chiffres")
        // Five digits are refused on the code step with a length message.
        type("Code", "12345")
        tap("Valider")
        waitFor("Le code fait 6 chiffres")
        // A code for ten minutes ahead has the right length but is refused.
        type("Code", Totp.code(SECRET, System.currentTimeMillis() + 600_000))
        tap("Valider")
        waitFor("Code de double authentification incorrect")
        assertTrue(texts().contains("Saisis le code à 6 chiffres de ton application d'authentification."))
        assertNull(AppPrefs(context).session)
    }

    @Test
    fun aForcedPasswordChangeLeadsToTheTotpSetupThenTheMenu() {
        // The account record is edited before launch to force a password change and turn two-step
        // codes off.
        user("installateur").put("mustChangePassword", true).put("totpEnabled", false)
        launch()
        typeCredentials("Installe-2026")
        waitFor("Choisis ton propre mot de passe avant de continuer.")
        type("Mot de passe actuel", "Installe-2026")
        type("Nouveau mot de passe", "Nouveau-2026")
        type("Confirmation", "Nouveau-2027")
        tap("Changer le mot de passe")
        waitFor("La confirmation ne correspond pas")
        type("Confirmation", "Nouveau-2026")
        tap("Changer le mot de passe")

        // The pending secret exists only after the password change succeeds, and the screen shows
        // it as text.
        waitUntil("TOTP secret") { user("installateur").has("totpPending") }
        val secret = user("installateur").getString("totpPending")
        waitFor(secret)
        type("Code affiché par l'application", Totp.code(secret))
        tap("Activer")
        waitFor("Double authentification activée ✅")
        waitFor("Installer un boîtier")
        with(user("installateur")) {
            assertEquals("Nouveau-2026", getString("password"))
            assertTrue(getBoolean("totpEnabled"))
        }
        assertTrue(AppPrefs(context).session!!.account.totpEnabled)
    }
}
