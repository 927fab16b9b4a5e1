/*
 * Shows an update banner only when a newer release exists, based on the shared `AppUpdater.state`
 * flow. A resume effect calls `AppUpdater.check` each time the screen comes back to the
 * foreground, and the state is collected so that each new value recomposes the banner. Every state
 * other than `UpToDate` carries a release and the installed version, which feed the header text.
 * The body then changes with the state: a progress bar while downloading, a confirmation hint
 * while installing, and otherwise an install button. That button finds the hosting `Activity` and
 * passes it to either the caller's `onInstall` or `AppUpdater.installInteractive`.
 */
package fr.alvoro.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Cherche une mise à jour de l'app à chaque ouverture / retour au premier plan,
 * et n'affiche **une bannière** que si une version plus récente existe.
 *
 * @param onInstall callback optionnel qui REMPLACE le parcours par défaut
 *  (`AppUpdater.installInteractive`). Fournis-le si l'app doit faire autre chose ;
 *  sinon, laisse vide.
 */
@Composable
fun AppUpdateBanner(modifier: Modifier = Modifier, onInstall: ((Activity) -> Unit)? = null) {
    val context = LocalContext.current

    // Vérifie à chaque retour au premier plan (lifecycle-aware).
    LifecycleResumeEffect(Unit) {
        // This runs on the first resume as well as every later one, so the check also happens when
        // the screen first opens. The pause block is left empty, so nothing happens on pause or
        // dispose.
        AppUpdater.check(context)
        onPauseOrDispose { }
    }

    val state by AppUpdater.state.collectAsStateWithLifecycle()

    // Pas de bannière tant qu'il n'y a pas (encore) de mise à jour.
    if (state is AppUpdater.State.UpToDate) return

    // Each state class declares its own `release` and `installed` fields, so they are pulled into
    // one pair here. The later code can then use them without matching the state again. The
    // `UpToDate` branch keeps the `when` exhaustive.
    val (versionName, installed) = when (val s = state) {
        is AppUpdater.State.Available -> s.release.versionName to s.installed
        is AppUpdater.State.Downloading -> s.release.versionName to s.installed
        is AppUpdater.State.Ready -> s.release.versionName to s.installed
        is AppUpdater.State.Installing -> s.release.versionName to s.installed
        is AppUpdater.State.Failed -> s.release.versionName to s.installed
        AppUpdater.State.UpToDate -> return
    }
    val scheme = MaterialTheme.colorScheme

    // The lambda is keyed on `context` and `onInstall`, so the button gets the same `onClick`
    // across recompositions until one of them changes.
    val onInstallClick = remember(context, onInstall) {
        {
            val a = context.findActivity()
            // With no `Activity` found, a click does nothing. `onInstall?.invoke(a)` returns
            // `Unit`, which is non-null, so when a callback is given the default install is
            // skipped. When it is null, the elvis operator falls through to `installInteractive`.
            if (a != null) onInstall?.invoke(a) ?: AppUpdater.installInteractive(a)
        }
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = scheme.tertiaryContainer,
        contentColor = scheme.onTertiaryContainer,
        border = BorderStroke(HaaSizes.hairline, scheme.tertiary),
    ) {
        Column(
            modifier = Modifier.padding(HaaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
        ) {
            Text("⚠️ Une mise à jour est prête", style = MaterialTheme.typography.titleMedium)
            // An empty or blank installed version drops the comparison. For example, `installed =
            // ""` with `versionName = "1.3"` shows only "Nouvelle version : 1.3".
            Text(
                if (installed.isBlank()) "Nouvelle version : $versionName"
                else "Version installée : $installed · nouvelle version : $versionName",
                style = MaterialTheme.typography.bodySmall,
            )

            when (val s = state) {
                is AppUpdater.State.Downloading -> {
                    // `progress` is treated as a percentage. A value of 40 is shown as "40 %", and
                    // the indicator gets 40 / 100f = 0.4f.
                    Text("Téléchargement… ${s.progress} %", style = MaterialTheme.typography.bodySmall)
                    LinearProgressIndicator(
                        progress = { s.progress / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                is AppUpdater.State.Installing -> {
                    Text(
                        "Installation en cours : confirme dans la fenêtre d'Android.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                else -> {
                    // The `else` branch covers `Available`, `Ready` and `Failed`. Only `Failed`
                    // adds the error line, and it also switches the button label to the retry
                    // text.
                    if (state is AppUpdater.State.Failed) {
                        Text(
                            "⚠ ${(state as AppUpdater.State.Failed).error}",
                            color = scheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
                    ) {
                        Button(onClick = onInstallClick) {
                            Text(
                                when {
                                    s is AppUpdater.State.Failed -> "Réessayer"
                                    else -> "Télécharger et installer"
                                }
                            )
                        }
                    }
                    // Filet de sécurité pour la marche inconnue d'Android au 1er install.
                    Text(
                        "La première fois, Android demande d'autoriser « Installer des " +
                                "applis inconnues » pour cette app : accepte, puis reviens ici.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/** Remonte la chaîne de [ContextWrapper] jusqu'à l'[Activity].
 * Renvoie `null` hors du contexte d'une activité. */
fun Context.findActivity(): Activity? {
    // Each step unwraps one `baseContext`. For example, a `ContextThemeWrapper` around an
    // `Activity` returns that `Activity` after one step. A context that is neither an `Activity`
    // nor a wrapper stops the search with `null`.
    var ctx: Context? = this
    while (ctx != null) {
        when (ctx) {
            is Activity -> return ctx
            is ContextWrapper -> ctx = ctx.baseContext
            else -> return null
        }
    }
    // This is reached only when a wrapper's `baseContext` is null.
    return null
}
