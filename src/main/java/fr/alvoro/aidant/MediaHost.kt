/*
 * Shows the media center for the session once a box connection is resolved, and a connection
 * status screen until then. An effect keyed on an attempt counter resolves the link, then either
 * stores an error message or builds a CreatorApi from the route base and access token. Setting
 * that API switches the screen to MediaCenter. Retry bumps the counter to restart the effect, and
 * the system back gesture, the Retour button and MediaCenter's onBack all call session.closeMedia.
 */
package fr.alvoro.aidant

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import fr.alvoro.core.HaaSpacing
import fr.alvoro.creator.CreatorApi
import fr.alvoro.creator.MediaCenter

/**
 * Ouvre le Centre médias sur le boîtier de la famille ; tant que le boîtier n'est pas
 * joint, affiche l'état de la connexion et permet de réessayer ou de revenir.
 */
@Composable
fun MediaHost(session: AidantSession) {
    val context = LocalContext.current
    // Stays null until a link resolves, and nothing here clears it again once it is set.
    var api by remember { mutableStateOf<CreatorApi?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Key of the effect below: each increment cancels and relaunches the resolution.
    var attempt by remember { mutableIntStateOf(0) }

    // Le « retour » système ferme les médias.
    BackHandler { session.closeMedia() }

    // Relancé à chaque nouvelle tentative.
    LaunchedEffect(attempt) {
        // Clearing the last error makes the header read "Connexion au boîtier…" while the retry
        // runs.
        message = null
        val link = resolveBoxLink(context, session)
        val route = link.route
        val access = link.access
        // Access is checked first, so when both access and route are missing the session-expired
        // message wins.
        if (access == null) message = "Ta session a expiré : reconnecte-toi."
        else if (route == null) message = "Impossible de joindre le boîtier : ni sur le Wi-Fi de la maison, ni par le serveur."
        else api = CreatorApi(route.base, access.token)
    }

    // A local copy lets the delegated api value smart-cast to non-null.
    val ready = api
    if (ready != null) {
        MediaCenter(api = ready, onBack = { session.closeMedia() }, modifier = Modifier.fillMaxSize())
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(HaaSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.md),
        ) {
            Text(if (message == null) "Connexion au boîtier…" else "Médias", style = MaterialTheme.typography.headlineSmall)
            // The retry button appears only after a failed attempt has set a message.
            message?.let {
                Text("⚠ $it", color = MaterialTheme.colorScheme.error)
                Button(onClick = { attempt++ }) { Text("Réessayer") }
            }
            OutlinedButton(onClick = { session.closeMedia() }) { Text("Retour") }
        }
    }
}
