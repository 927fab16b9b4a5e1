/*
 * Handles the PackageInstaller status broadcast for an install started by AppUpdater and reports
 * the outcome back through AppUpdater.installFailed and AppUpdater.installCancelled. A success
 * needs no action here, and a pending user action opens the system confirmation screen. Every
 * other status becomes a French message for the user.
 */
package fr.alvoro.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/** Reçoit le résultat de l'installation lancée par [AppUpdater]. */
class AppUpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no status extra counts as STATUS_FAILURE, so it ends in the generic
        // refusal message.
        when (val code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> Unit

            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // From API 33 the typed getParcelableExtra is used, and older versions need the
                // deprecated untyped call.
                val confirm: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                // Without the confirmation intent the install cannot go on, so it is reported as
                // failed.
                if (confirm == null) {
                    AppUpdater.installFailed("Android n'a pas proposé l'installation.")
                    return
                }
                // Hors activité, l'écran de confirmation doit s'ouvrir dans une nouvelle tâche.
                runCatching { context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    .onFailure { AppUpdater.installFailed("Impossible d'ouvrir la fenêtre d'installation.") }
            }

            // A user abort is reported as a cancellation, not as a failure.
            PackageInstaller.STATUS_FAILURE_ABORTED -> AppUpdater.installCancelled()

            else -> {
                // The installer's own message is shown only in the generic case: a detail "X"
                // gives "Installation refusée : X.", and a blank detail gives "Installation
                // refusée.".
                val detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
                AppUpdater.installFailed(
                    when (code) {
                        PackageInstaller.STATUS_FAILURE_CONFLICT ->
                            "Signature différente de la version installée : désinstaller l'app puis installer la nouvelle depuis la page de téléchargement."
                        PackageInstaller.STATUS_FAILURE_STORAGE -> "Pas assez de place sur l'appareil."
                        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "Cette version n'est pas compatible avec l'appareil."
                        else -> "Installation refusée" + (detail.takeIf(String::isNotBlank)?.let { " : $it" } ?: "") + "."
                    },
                )
            }
        }
    }
}
