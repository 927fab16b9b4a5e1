/*
 * Picks one of three screens from two saved flags; each child receives a callback that clears its
 * own flag, returning to the home content, and rememberSaveable keeps both flags across
 * recomposition and configuration changes.
 */
package fr.alvoro.aidant

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

/** Accueil : affiche le journal, l'ajout de tablette ou le contenu d'accueil. */
@Composable
fun HomeScreen(session: AidantSession, footer: @Composable (() -> Unit)? = null) {
    // Le journal remplace l'accueil.
    var showJournal by rememberSaveable { mutableStateOf(false) }
    // L'ajout de tablette remplace l'accueil aussi.
    var showAddTablet by rememberSaveable { mutableStateOf(false) }
    // The journal is tested first, so it wins if both flags are set.
    if (showJournal) {
        JournalScreen(session, onClose = { showJournal = false })
    } else if (showAddTablet) {
        AddTabletFlow(session, onClose = { showAddTablet = false })
    } else {
        // Home content only sets flags to true; clearing them is left to each child's onClose.
        HomeContent(session, footer, onOpenJournal = { showJournal = true }, onAddTablet = { showAddTablet = true })
    }
}
