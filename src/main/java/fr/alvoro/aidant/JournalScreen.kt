/*
 * Shows the answers journal read from the box for one chosen day, only if the account holds the
 * "journal" right. A LaunchedEffect keyed on the selected day, a reload counter and that right
 * loads task titles and then the day's journal entries through boxApi, and turns them into
 * JournalLine items with toLines. The effect and the layout share two states: lines is null while
 * loading, and error holds the message of a failed load. The layout shows the missing-right
 * notice, or the day tabs followed by an error with retry, a loading text, an empty text or a list
 * of JournalRow cards.
 */
package fr.alvoro.aidant

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import fr.alvoro.core.HaaSpacing
import fr.alvoro.creator.CreatorBar
import fr.alvoro.creator.HaaCard
import fr.alvoro.creator.creatorMessage
import java.time.LocalDate
import java.time.ZoneId

/**
 * Le journal des réponses, lu sur le boîtier — jour par jour.
 *
 * Un clic sur un jour relit le journal du boîtier sur ce jour-là.
 */
@Composable
fun JournalScreen(session: AidantSession, onClose: () -> Unit) {
    val context = LocalContext.current
    BackHandler { onClose() }

    // Both are remembered without keys, so a screen left open past midnight keeps the earlier date
    // as today and its tabs stay the same.
    val zone = remember { ZoneId.systemDefault() }
    val today = remember { LocalDate.now(zone) }
    // Because today never changes while the screen lives, the day list is computed only once.
    val days = remember(today) { journalDays(today) }

    var selected by remember { mutableStateOf(today) }
    var lines by remember { mutableStateOf<List<JournalLine>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Recharger ne relit que le jour regardé — les onglets, eux, n'ont rien à refaire.
    var reload by remember { mutableIntStateOf(0) }

    val user = session.account
    // A null account gives null here, and == true turns that into false.
    val allowed = user?.has("journal") == true

    // Compose cancels the running coroutine and starts a new one whenever any key changes, so
    // switching day or tapping retry always starts a fresh load.
    LaunchedEffect(selected, reload, allowed) {
        if (!allowed) return@LaunchedEffect
        // Clearing both values first makes every load show the loading text, retries included,
        // instead of the previous day's lines.
        lines = null
        error = null
        try {
            val api = boxApi(context, session)
            // from and to bound the selected day in the device zone, as dayRange computes them.
            val (from, to) = dayRange(selected, zone)
            // Les tâches d'abord, puis le journal : pour donner un nom de tâche
            // plutôt que son identifiant.
            val titles = api.tasks().associate { it.id to it.title }
            val entries = api.journal(JOURNAL_KINDS, from, to)
            lines = entries.toLines(titles)
        } catch (e: Exception) {
            error = creatorMessage(e)
        }
    }

    Column(Modifier.fillMaxSize()) {
        CreatorBar("📖 Journal des réponses", onClose)
        Column(
            Modifier.fillMaxSize().padding(HaaSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.md),
        ) {
            if (!allowed) {
                Text(
                    "Il faut le droit « Voir le journal des réponses ». " +
                        "Demande-le à l'aidant principal.",
                    color = MaterialTheme.colorScheme.error,
                )
                // Leaving the Column here skips the tabs, the error and the list when the right is
                // missing.
                return@Column
            }

            Text(
                "Ce que la personne a répondu, jour par jour, lu sur le boîtier.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // Un onglet par jour proposé.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                days.forEach { day ->
                    FilterChip(
                        selected = day == selected,
                        onClick = { selected = day },
                        label = { Text(dayLabel(day, today)) },
                    )
                }
            }

            error?.let {
                Text("⚠ $it", color = MaterialTheme.colorScheme.error)
                // Bumping the counter changes an effect key, so the same selected day is loaded
                // again.
                OutlinedButton(onClick = { reload++ }) { Text("Réessayer") }
            }

            val shown = lines
            when {
                // An error takes priority, so this slot stays empty while the message and retry
                // button above are shown.
                error != null -> Unit
                shown == null -> Text("Chargement…")
                shown.isEmpty() -> Text(
                    "Rien dans le journal ce jour-là.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
                    // Keying items by id keeps rows stable across reloads, and LazyColumn throws
                    // if two lines share an id.
                    items(shown, key = { it.id }) { line -> JournalRow(line, zone) }
                }
            }
        }
    }
}

/**
 * One card per line: the emoji, the title with an optional detail filling the free width through
 * weight(1f), and the time in the given zone at the right.
 */
@Composable
private fun JournalRow(line: JournalLine, zone: ZoneId) {
    HaaCard(Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(HaaSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(HaaSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(line.emoji, style = MaterialTheme.typography.titleLarge)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs)) {
                Text(line.title, style = MaterialTheme.typography.titleSmall)
                // A detail that is empty or only whitespace is left out, so no blank line appears
                // under the title.
                if (line.detail.isNotBlank()) {
                    Text(line.detail, style = MaterialTheme.typography.bodyMedium)
                }
            }
            Text(
                timeLabel(line.at, zone),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
