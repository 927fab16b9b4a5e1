/*
 * Shows the tasks that never reached the box, each as an error-coloured card with resend and
 * abandon actions. CreatorState supplies both the store with its box and aidant ids (unsent) and
 * the current list (unsentTasks). Resend runs state.retryUnsent in a composition-bound
 * coroutine, reloads, then checks whether the task id is still listed to pick the message. Abandon
 * removes the task from the store directly and reloads. Only one resend runs at a time, and while
 * it does, every button in the list is disabled.
 */
package fr.alvoro.creator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.alvoro.core.HaaSpacing
import kotlinx.coroutines.launch

/**
 * Les tâches encore non envoyées au boîtier, visiblement distinctes, avec leur libellé
 * d'erreur et deux issues : renvoi au boîtier ou abandon.
 *
 * Quand [CreatorState.unsent] est absent ou que la file est vide, la section n'est pas affichée.
 *
 * Une tâche en conflit ne propose pas "Renvoyer" : seul l'abandon la libère.
 */
@Composable
internal fun UnsentSection(state: CreatorState, modifier: Modifier = Modifier) {
    val keeper = state.unsent ?: return
    val tasks = state.unsentTasks
    if (tasks.isEmpty()) return

    // The scope belongs to this composition, so a resend still running is cancelled if the section
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // Holds the taskId of the single resend in flight, or null; any non-null value disables every
    // Renvoyer and Abandonner button, so retries never overlap and a task cannot be abandoned
    // while it is being sent.
    var resending by remember { mutableStateOf<String?>(null) }
    // Last resend message, shown once as a banner above all cards rather than on the card
    // concerned; cleared when a resend starts and after a clean success.
    var outcome by remember { mutableStateOf<String?>(null) }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
        SectionLabel("Non envoyées", count = tasks.size.toString())

        outcome?.let { Banner(it, false) }

        tasks.forEach { task ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.errorContainer,
            ) {
                Column(
                    Modifier.padding(HaaSpacing.md),
                    verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs),
                ) {
                    // A blank title shows a placeholder here, but the outcome messages below use
                    // the raw title, so a blank one leaves them starting with the separator.
                    Text(
                        task.draft.title.ifBlank { "(sans titre)" },
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                    // Edits get the " (modification)" suffix; creations keep the bare label.
                    Text(
                        "Non envoyée — erreur de transfert" +
                            (if (task.isCreation) "" else " (modification)"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                    task.lastError?.let {
                        Text(
                            it,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onErrorContainer,
                        )
                    }
                    if (task.conflict) {
                        Text(
                            "La tâche a changé sur le boîtier depuis ta modification : cette version ne peut plus être envoyée. Abandonne-la, puis refais ta modification sur la version à jour.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onErrorContainer,
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Disabled both during any resend and for a conflicted task, so a
                        // conflicted card only offers Abandonner.
                        OutlinedButton(
                            onClick = {
                                resending = task.taskId
                                scope.launch {
                                    outcome = null
                                    // Failure arrives as a Result, not an exception, and is turned
                                    // into text by errorLabel below.
                                    val result = state.retryUnsent(task)
                                    // Cleared before the reload and before branching, so the
                                    // buttons come back whether the resend succeeded or failed.
                                    resending = null
                                    if (result.isSuccess) {
                                        state.reloadUnsent()
                                        // This reads state.unsentTasks after reloadUnsent, not the
                                        // tasks captured at composition, so the id check runs
                                        // against the refreshed list.
                                        if (state.unsentTasks.none { it.taskId == task.taskId }) {
                                            // Renvoyée au boîtier : la ligne quitte la liste, rien d'autre à dire.
                                            outcome = null
                                        } else {
                                            // Encore là : la tâche a changé sur le boîtier pendant l'envoi.
                                            outcome = "${task.draft.title} — elle a changé sur le boîtier pendant " +
                                                "l'envoi : reste non envoyée, corrige à nouveau."
                                        }
                                    } else {
                                        // A failed result always carries its exception, so
                                        // errorLabel receives it; the message reads "title :
                                        // renvoi impossible — " followed by that label.
                                        outcome = "${task.draft.title} : renvoi impossible — ${errorLabel(result.exceptionOrNull())}"
                                    }
                                }
                            },
                            enabled = resending == null && !task.conflict,
                        ) {
                            // Only the card whose id matches resending shows "Envoi…"; the others
                            // stay "Renvoyer", merely disabled.
                            Text(if (resending == task.taskId) "Envoi…" else "Renvoyer")
                        }
                        // Abandon runs synchronously in the click handler, removing by box, aidant
                        // and task id, then reloads so the card disappears on the next
                        // composition.
                        TextButton(
                            onClick = {
                                keeper.unsent.remove(keeper.boxId, keeper.aidantId, task.taskId)
                                state.reloadUnsent()
                            },
                            enabled = resending == null,
                        ) {
                            Text("Abandonner")
                        }
                    }
                }
            }
        }
    }
}
