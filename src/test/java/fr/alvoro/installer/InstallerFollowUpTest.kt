/*
 * Covers what an installer follows after installing: pending installations created directly
 * through ApiClient, and maintenance requests that the household, logged in as marie from the test
 * itself, grants or ends while the app runs. Each test signs in, launches and reaches a screen,
 * then checks the server's JSON or the texts shown.
 */
package fr.alvoro.installer

import fr.alvoro.core.ApiClient
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.BoxLabel
import fr.alvoro.stubs.BoxRadio
import fr.alvoro.stubs.Totp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstallerFollowUpTest : InstallerHarness() {

    /**
     * Reads the first maintenance record, so these tests expect the request they just made to be
     * at index 0 of the server's data.
     */
    private fun maintenance() = server.root.getJSONArray("maintenance").getJSONObject(0)

    /** Asks for maintenance of the Martins' box; Marie grants it from her account. */
    private fun grantedMaintenance(reason: String) {
        tap("Maintenance d'un boîtier")
        type("Raison de la demande", reason)
        type("Identifiant de l'étiquette", HOME_ID)
        type("Code de secours", HOME_SECRET)
        tap("Demander l'accès")
        waitFor("Demande envoyée : en attente de l'accord du foyer…")
        // The grant goes straight to the server with Marie's own token, as from another phone; the
        // app has to notice it on its own before Accès accordé shows.
        runBlocking {
            val marie = ApiClient(server.url, null).login("marie", "Marie-2026")
            ApiClient(server.url, marie.token).grantMaintenance(maintenance().getString("id"), false)
        }
        waitFor("Accès accordé")
    }

    @Test
    fun pendingInstallationsAreListedTheirCodeRenewedAndOneCancelled() {
        signedIn()
        // Pairs and integrates through the API before launch, so the app starts with one
        // installation already pending.
        runBlocking {
            val api = AppPrefs(context).sessions.api()
            val pairing = api.installPair(BoxLabel(FREE_ID, FREE_SECRET))
            server.setBoxOnline(FREE_ID, true)
            api.installIntegrate(pairing.pairingToken, "Maison Durand")
        }
        launch()
        tap("Installations en attente")
        waitFor("Code valable jusqu'au")
        tap("Nouveau code")
        waitFor("Ton code d'invitation HAA pour « Maison Durand » : ")
        val households = server.root.getJSONArray("households")
        // The renewed code is read from the last household, the one integrated above.
        val code = households.getJSONObject(households.length() - 1).getJSONObject("invitation").getString("code")
        waitFor(": $code")
        tap("Annuler l'installation")
        waitFor("Installation de « Maison Durand » annulée")
        waitFor("Aucune installation en attente.")
        // Cancelling must remove the integrated household from the server, leaving one.
        assertEquals(1, server.root.getJSONArray("households").length())
    }

    @Test
    fun maintenanceIsFollowedUntilGrantedThenShowsSensorsDiagnosticJournalsAndEnds() {
        signedIn()
        launch()
        grantedMaintenance("Capteur de porte muet")
        waitFor("Boîtier : vérifié ✅ (3 capteurs)")

        tap("Capteurs du boîtier")
        tap("Porte d'entrée", substring = true)
        waitFor("Aqara")
        tap("Retour")
        waitFor("Prise bouilloire")
        tap("Retour")
        tap("Diagnostic")
        waitFor("Compte principal activé — Marie Martin")

        tap("Journal de la maison")
        waitFor("Raison : Capteur de porte muet")
        tap("Retour")
        tap("Journal technique")
        waitFor("Rappel envoyé")
        waitFor("Tablette : Salon")
        tap("Retour")

        tap("Terminer la maintenance")
        waitFor("Maintenance terminée")
        assertEquals("ended", maintenance().getString("status"))
    }

    @Test
    fun theHouseholdEndingTheMaintenanceLeavesTheSensorScreens() {
        signedIn()
        launch()
        grantedMaintenance("Capteur de porte muet")
        tap("Capteurs du boîtier")
        waitFor("Prise bouilloire")
        runBlocking {
            val marie = ApiClient(server.url, null).login("marie", "Marie-2026")
            // Ending from the household side must take the app out of the sensor screens and back
            // to the request form.
            ApiClient(server.url, marie.token).endHouseholdMaintenance(maintenance().getString("id"))
        }
        waitFor("Maintenance terminée")
        assertTrue(texts().contains("Demander l'accès"))
    }

    @Test
    fun theBoxWifiIsChangedAfterTheChallengeAndTheServerAuthorization() {
        // Online means the box is on Maison-Martin, so BoxRadio accepts a new join only after a
        // server authorization has been written to it.
        BoxRadio.install(server, HOME_ID, online = true)
        signedIn()
        launch()
        grantedMaintenance("Nouvelle box internet")
        tap("Changer le Wi-Fi du boîtier")
        // A code for ten minutes ahead (600 000 ms) must be refused; the current one then lets the
        // search go on.
        type("Code de ton application d'authentification", Totp.code(SECRET, System.currentTimeMillis() + 600_000))
        tap("Rechercher le boîtier")
        waitFor("Code d'authentification incorrect")
        type("Code de ton application d'authentification", Totp.code(SECRET))
        tap("Rechercher le boîtier")
        tap("Cafe-Invite", substring = true)
        tap("Rejoindre « Cafe-Invite »")
        waitFor("Le boîtier a rejoint « Cafe-Invite » ✅")
        tap("Fermer")
        waitFor("Accès accordé")
    }
}
