package fr.alvoro.installer

import fr.alvoro.core.AppPrefs
import fr.alvoro.core.BoxLabel
import fr.alvoro.stubs.BoxRadio
import fr.alvoro.stubs.Camera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstallerBoxTest : InstallerHarness() {

    /**
     * The identifier is typed in lower case while later messages show it in upper case, so each
     * flow using this also relies on the app normalizing the label. The button chooses Bluetooth
     * pairing or the already-online path.
     */
    private fun enterFreeLabel(button: String = "Appairer le boîtier") {
        tap("Installer un boîtier")
        type("Identifiant de l'étiquette", FREE_ID.lowercase())
        type("Code de secours", FREE_SECRET)
        tap(button)
    }

    /**
     * Looks a household up by name in the server's live JSON; first throws if there is none, so
     * call it only after the installed message has shown.
     */
    private fun household(name: String) = server.root.getJSONArray("households").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("name") == name }
    }

    @Test
    fun pairsOverBluetoothJoinsTheWifiIntegratesTheHouseholdAndRenewsItsInvitation() {
        BoxRadio.install(server, FREE_ID)
        signedIn()
        launch()
        enterFreeLabel()
        waitFor("Choisis le réseau Wi-Fi que le boîtier doit rejoindre.")
        // In BoxRadio.air, Livebox-7A31 has another password, so this join reports wrong_password
        // and the screen stays on the Wi-Fi choice.
        tap("Livebox-7A31", substring = true)
        type("Mot de passe du Wi-Fi", "pas-le-bon")
        tap("Rejoindre « Livebox-7A31 »")
        waitFor("Vérifie le mot de passe du Wi-Fi")
        assertTrue(texts().contains("Wi-Fi du boîtier"))

        // Soleil-2026 is Maison-Martin's password in BoxRadio.air, so this join succeeds and
        // BoxRadio puts the box online for the server.
        tap("Maison-Martin", substring = true)
        type("Mot de passe du Wi-Fi", "Soleil-2026")
        tap("Rejoindre « Maison-Martin »")
        type("Nom de la maison", "Maison Durand")
        tap("Intégrer la maison")
        waitFor("Maison « Maison Durand » installée ✅")
        val first = household("Maison Durand").getJSONObject("invitation").getString("code")
        waitFor("Ton code d'invitation HAA pour « Maison Durand » : $first")
        waitFor("Boîtier joignable — En ligne")

        tap("Renouveler l'invitation")
        // Renewal happens on the server, so poll until its code differs from the first one, then
        // expect the new code on screen.
        waitUntil("new invitation") { household("Maison Durand").getJSONObject("invitation").getString("code") != first }
        waitFor(": " + household("Maison Durand").getJSONObject("invitation").getString("code"))
        // Only the server's state changes here, so Hors ligne shows only if Diagnostic reads it
        // again.
        server.setBoxOnline(FREE_ID, false)
        tap("Diagnostic")
        waitFor("Boîtier joignable — Hors ligne")
    }

    @Test
    fun aBoxOutOfRangeIsNotFoundThenRetriedAndPutOnEthernet() {
        // Only the HOME_ID box is in range, so the scan for HAA-FREE_ID finds nothing.
        BoxRadio.install(server, HOME_ID, online = true)
        signedIn()
        launch()
        enterFreeLabel()
        waitFor("Boîtier HAA-$FREE_ID introuvable")
        waitFor("sinon utilise « Boîtier déjà en ligne »")

        BoxRadio.install(server, FREE_ID)
        tap("Réessayer en Bluetooth")
        waitFor("Choisis le réseau Wi-Fi que le boîtier doit rejoindre.")
        tap("Boîtier branché en Ethernet")
        type("Nom de la maison", "Maison Durand")
        tap("Intégrer la maison")
        waitFor("Le boîtier ne répond pas")
        // The box has no Wi-Fi, so integration succeeds only once the server sees it online.
        server.setBoxOnline(FREE_ID, true) // the cable is plugged in
        tap("Intégrer la maison")
        waitFor("Maison « Maison Durand » installée ✅")
    }

    @Test
    fun aSecondBoxOfTheSameSignInAsksItsHouseName() {
        // No BoxRadio here: both boxes exist only as online entries on the server, so no Bluetooth
        // step is involved.
        server.setBoxOnline(FREE_ID, true)
        server.setBoxOnline(SECOND_ID, true)
        signedIn()
        launch()
        enterFreeLabel("Boîtier déjà en ligne")
        type("Nom de la maison", "Maison Durand")
        tap("Intégrer la maison")
        waitFor("Maison « Maison Durand » installée ✅")
        tap("Installer un autre boîtier")
        type("Identifiant de l'étiquette", SECOND_ID)
        type("Code de secours", SECOND_SECRET)
        tap("Boîtier déjà en ligne")
        type("Nom de la maison", "Maison Leroy")
        tap("Intégrer la maison")
        waitFor("Maison « Maison Leroy » installée ✅")
    }

    @Test
    fun aBoxWronglySaidOnlineIsTakenBackOverBluetoothAndDiagnosed() {
        // In range but on no network, so the already-online claim fails until the box joins
        // Cafe-Invite. That network is open, so no password is typed.
        BoxRadio.install(server, FREE_ID)
        signedIn()
        launch()
        enterFreeLabel("Boîtier déjà en ligne")
        type("Nom de la maison", "Maison Durand")
        tap("Intégrer la maison")
        waitFor("Le boîtier ne répond pas")
        tap("Repasser par le Bluetooth")
        tap("Cafe-Invite", substring = true)
        tap("Rejoindre « Cafe-Invite »")
        type("Nom de la maison", "Maison Durand")
        tap("Intégrer la maison")
        waitFor("Maison « Maison Durand » installée ✅")
        waitFor("Boîtier joignable — En ligne")
    }

    @Test
    fun aStoredPairingResumesAfterARestartAndAnExpiredOneIsRefused() {
        signedIn()
        launch()
        enterFreeLabel("Boîtier déjà en ligne")
        waitFor("Nom de la maison")
        // The pairing is stored once the label is accepted. A relaunch must keep it unchanged, and
        // entering the label again must give it a new token.
        val stored = AppPrefs(context).pairing!!
        assertEquals(FREE_ID, stored.labelId)

        launch()
        assertEquals(stored, AppPrefs(context).pairing)
        enterFreeLabel("Boîtier déjà en ligne")
        waitFor("Nom de la maison")
        val resumed = AppPrefs(context).pairing!!.session.pairingToken
        assertNotEquals(stored.session.pairingToken, resumed)

        // An expiresAt of 0 on the resumed token's server record makes the next integration be
        // refused as expired.
        server.pairings.getValue(resumed).put("expiresAt", 0L)
        type("Nom de la maison", "Maison Durand")
        tap("Intégrer la maison")
        waitFor("L'appairage a expiré : recommence depuis l'étiquette")
    }

    @Test
    fun aScannedCodeIsCheckedACancelledScanOffersTheManualEntryAndATypoIsPointedOut() {
        signedIn()
        launch()
        tap("Installer un boîtier")
        val printed = BoxLabel.printedSecret(FREE_SECRET)
        type("Identifiant de l'étiquette", FREE_ID)
        // Changes the last character to one that differs (B if it was A, else A), so exactly one
        // character is wrong.
        type("Code de secours", printed.dropLast(1) + if (printed.last() == 'A') 'B' else 'A')
        tap("Appairer le boîtier")
        waitFor("Faute de frappe dans le code de secours")
        Camera.show("https://exemple.fr/pas-une-etiquette")
        tap("Scanner l'étiquette")
        waitFor("Ce QR code n'est pas une étiquette de boîtier HAA")
        // After a QR code that is not a label is refused, null stands for a scan that yields
        // nothing.
        Camera.show(null)
        tap("Scanner l'étiquette")
        waitFor("Scanner indisponible : saisis le code de secours imprimé sous l'étiquette")
    }
}
