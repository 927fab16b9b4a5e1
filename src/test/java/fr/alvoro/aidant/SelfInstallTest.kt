/*
 * Drives the installer's MainActivity through a full self-install under Robolectric: pairing a box
 * made reachable by BoxRadio, joining its Wi-Fi, then creating a household and an account, with
 * helpers inherited from InstallerHarness.
 */
package fr.alvoro.aidant

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import fr.alvoro.installer.InstallerHarness
import fr.alvoro.installer.MainActivity
import fr.alvoro.stubs.BoxRadio
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main app's self-install: this phone pairs a free box, becomes its principal aidant, then opens the home. */
@RunWith(RobolectricTestRunner::class)
class SelfInstallTest : InstallerHarness() {

    @Test
    fun aSelfInstallMakesThisPhoneThePrincipalAidantAndOpensTheHome() {
        BoxRadio.install(server, FREE_ID)
        val home = ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use { scenario ->
            type("Identifiant de l'étiquette", FREE_ID)
            type("Code de secours", FREE_SECRET)
            tap("Appairer le boîtier")
            tap("Maison-Martin", substring = true)
            type("Mot de passe du Wi-Fi", "Soleil-2026")
            tap("Rejoindre « Maison-Martin »")
            type("Nom de la maison", "Maison Durand")
            type("Ton identifiant", "jeanne")
            type("Ton nom", "Jeanne Durand")
            type("Ton mot de passe", "Jeanne-2026")
            tap("Créer ma maison et mon compte")
            tap("Ouvrir l'application")
            var started: Intent? = null
            // Robolectric records started activities instead of launching them, so the intent is
            // read from the shadow; the !! fails the test if none was started, and use closes the
            // scenario after returning it.
            scenario.onActivity { started = shadowOf(it).nextStartedActivity }
            started!!
        }
        assertEquals(AidantActivity::class.java.name, home.component?.className)
        // The recorded intent is launched by hand to check that the home greets the name typed
        // during install.
        ActivityScenario.launch<AidantActivity>(home).use { waitFor("Bonjour Jeanne Durand") }
    }
}
