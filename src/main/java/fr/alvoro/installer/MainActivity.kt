/*
 * Runs the installer screen: on creation it asks for the Bluetooth or location permissions, starts
 * the view model with the installer-mode flag and routes the launching intent. Compose then shows
 * the installer UI. Each incoming intent, whether the first one or a later one through
 * onNewIntent, goes through handle, which chooses between a Wi-Fi change, a label prefill, a
 * refusal or a self-install on the view model. The model is started before any intent is routed to
 * it.
 */
package fr.alvoro.installer

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.AppRole
import fr.alvoro.core.HaaTheme
import fr.alvoro.core.LabelScanner

/**
 * Écran d'installation : scanne l'étiquette QR et prépare l'installation via [InstallerViewModel].
 */
open class MainActivity : ComponentActivity() {

    /** Vrai quand l'activité sert d'installeur ; peut être surchargé par une sous-classe. */
    protected open val installerMode = false

    private val model: InstallerViewModel by viewModels()
    /**
     * Registered as a field because launchers must be registered before the activity is started.
     * Since the callback ignores the result, the flow goes on whether or not the user grants the
     * permissions.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { /* résultat ignoré */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )

        permissions.launch(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 Bluetooth needs these runtime permissions. Older versions need fine
                // location for Bluetooth scanning instead.
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            } else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        )

        model.start(installerMode)
        // The view model survives recreation such as a rotation, so handling the intent again
        // would repeat an action that was already applied.
        if (savedInstanceState == null) handle(intent)
        // else: déjà géré à la création

        setContent { HaaTheme { InstallerApp(model, onScanLabel = { scanLabel() }, onOpenApp = { openApp() }) } }
    }

    // Intent reçu par l'activité déjà lancée : le traiter.
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); handle(intent) }

    private fun handle(intent: Intent) {
        // An intent with no data gives an empty string, so the checks below test emptiness rather
        // than null.
        val deepLink = intent.data?.toString().orEmpty()
        val wifiChangeLabel = intent.getStringExtra(EXTRA_WIFI_CHANGE_LABEL)
        // Changement Wi-Fi demandé hors mode installeur : cible l'enceinte principale.
        if (!installerMode && wifiChangeLabel != null) {
            model.openWifiChangeAsPrincipal(wifiChangeLabel)
            // Returning here makes the Wi-Fi change win over any deep link carried by the same
            // intent.
            return
        }
        when {
            // Installeur : préremplit l'étiquette si un lien est fourni.
            installerMode -> if (deepLink.isNotEmpty()) model.prefillLabel(deepLink)
            else -> {
                val role = AppPrefs(this).role
                // For example, role TABLET with a link and no extra is refused. The same intent
                // with SELF_INSTALL set to true calls startSelfInstall(link). An empty link always
                // leads to startSelfInstall("").
                val selfInstall = intent.getBooleanExtra(EXTRA_SELF_INSTALL, false)
                // Appareil déjà configuré ouvert avec un lien, sans demande explicite : refus.
                if (!selfInstall && deepLink.isNotEmpty() && (role == AppRole.AIDANT || role == AppRole.TABLET)) {
                    model.refuseConfiguredDevice()
                } else {
                    model.startSelfInstall(deepLink)
                }
            }
        }
    }

    /** Lance le scan d'une étiquette QR et transmet le résultat au ViewModel. */
    private fun scanLabel() = LabelScanner.scan(this, model::onScanned, model::onScanDownloading, model::onScanFailed)

    /** Lance l'activité de démarrage de ce paquet puis ferme l'activité. */
    protected open fun openApp() {
        // If the package has no launch intent, nothing is started, but the activity still
        // finishes.
        packageManager.getLaunchIntentForPackage(packageName)?.let(::startActivity)
        finish()
    }

    companion object {
        /** Extra booléen : installation demandée explicitement. */
        const val EXTRA_SELF_INSTALL = "fr.alvoro.installer.SELF_INSTALL"

        /**
         * Extra portant l'étiquette de l'enceinte principale, lu par [handle] pour lancer
         * le changement de réseau Wi-Fi.
         */
        const val EXTRA_WIFI_CHANGE_LABEL = "fr.alvoro.installer.WIFI_CHANGE_LABEL"
    }
}
