/*
 * The main app's start. A phone set up as an aidant (role AIDANT and a stored session) shows the
 * aidant home; any other phone opens the self-install screen (installer.MainActivity) instead.
 * The home's data is reloaded each time the app comes back to the foreground.
 */
package fr.alvoro.aidant

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.AppRole
import fr.alvoro.core.HaaThemed
import fr.alvoro.core.ThemeSettings
import fr.alvoro.installer.MainActivity

class AidantActivity : ComponentActivity() {
    private var session: LiveAidantSession? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = AppPrefs(this)
        if (prefs.role != AppRole.AIDANT || prefs.session == null) return selfInstall()
        // Calls need the camera and the microphone; the answer does not change the home.
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
            .launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
        val live = LiveAidantSession(this, lifecycleScope, onSignedOut = ::selfInstall)
        session = live
        val theme = ThemeSettings(prefs)
        setContent { HaaThemed(theme) { Surface(Modifier.fillMaxSize()) { AidantAreas(live) } } }
    }

    override fun onStart() {
        super.onStart()
        session?.refresh()
    }

    private fun selfInstall() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
