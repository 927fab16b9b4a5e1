/*
 * Reads one QR code with the Play services code scanner and reports the outcome only through
 * callbacks. scan first asks ModuleInstall whether the scanner module is present; if it is, the
 * scan starts at once, otherwise onDownloading is called, installation is requested and the scan
 * starts after it succeeds. Every failure on the way, the availability check included, reaches
 * onFailed with the exception's message, which may be null. activityOf unwraps a Context to find
 * the Activity that hosts the scanner.
 */
package fr.alvoro.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * Scan d'étiquettes QR avec **Google Code Scanner** (service Play — overlay UI
 * propre, zoom auto).
 *
 * Le module du scanner est téléchargé via Google Play s'il n'est pas encore disponible.
 *
 * Trois issues, gérées par l'appelant : [onScanned] (le contenu lu), [onDownloading]
 * (le module se télécharge — le chargement s'affiche avant la caméra), [onFailed]
 * (Play services absents/incompatibles, scan annulé : saisie manuelle proposée).
 */
object LabelScanner {

    fun scan(
        context: Context,
        onScanned: (String) -> Unit,
        onDownloading: () -> Unit,
        onFailed: (String?) -> Unit,
    ) {
        val activity = activityOf(context)
        // Activité préférée ; repli sur le contexte tel quel.
        val host = activity ?: context
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom() // zoom automatique sur les petits codes
            .build()

        val scanner = GmsBarcodeScanning.getClient(host, options)
        // Kept as a lambda so the immediate path and the post-install path run the same scan; a
        // result without a raw value is reported as an empty string.
        val startScan = {
            scanner.startScan()
                .addOnSuccessListener { onScanned(it.rawValue ?: "") }
                .addOnFailureListener { onFailed(it.message) }
                .addOnCanceledListener { onFailed(null) }
        }

        // Le module du scanner se télécharge au premier usage : on prévient l'appelant
        // pour que le chargement s'affiche, et un échec est remonté par onFailed.
        val modules = ModuleInstall.getClient(host)
        modules.areModulesAvailable(scanner)
            .addOnSuccessListener { response ->
                if (response.areModulesAvailable()) {
                    startScan()
                } else {
                    onDownloading()
                    // Installation is requested for the same scanner client; onDownloading has
                    // already fired, so the caller shows loading even if the install then fails.
                    modules.installModules(ModuleInstallRequest.newBuilder().addApi(scanner).build())
                        .addOnSuccessListener { startScan() }
                        .addOnFailureListener { onFailed(it.message) }
                }
            }
            .addOnFailureListener { onFailed(it.message) }
    }

    internal fun activityOf(context: Context): Activity? {
        var c: Context? = context
        // Follows the baseContext chain, e.g. a themed wrapper around an Activity, and stops at
        // the first non-wrapper, returning null when no Activity appears.
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }
}
