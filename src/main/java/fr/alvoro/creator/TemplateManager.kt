/*
 * Shows the template list from CreatorApi and lets the user rename or delete templates through
 * dialogs. State is held in remembered Compose values: the list, a first-load flag, the last error
 * message and the pending dialog action. Each change runs in the composition's scope and is
 * followed by a full reload, so the list shows what the API returns rather than a local edit.
 */
package fr.alvoro.creator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import fr.alvoro.core.HaaAlertDialog
import fr.alvoro.core.HaaSpacing
import kotlinx.coroutines.launch

/**
 * The template library: list the saved shapes of a task — a task and its sub-tasks,
 * with no dates — and rename or delete them. A template is created from a task
 * (the "Enregistrer comme modèle" action).
 */
@Composable
fun TemplateManager(api: CreatorApi, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    var templates by remember { mutableStateOf(emptyList<TemplateInfo>()) }
    // Only the first reload clears this, and no reload sets it back, so "Chargement…" shows only
    // before the first answer.
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf<String?>(null) }
    val actionState = remember { mutableStateOf<ManageAction?>(null) }
    var action by actionState

    // A failed fetch keeps the previous list; a successful one clears any earlier error, including
    // one left by a failed rename or delete.
    suspend fun reload() {
        try {
            templates = api.templates()
            failed = null
        } catch (e: Exception) {
            failed = creatorMessage(e)
        } finally {
            loading = false
        }
    }

    // Runs a change, then reloads the list; a failed change is shown in the banner.
    fun perform(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
                // reload catches its own errors, so this catch only sees a failed change, and the
                // list then stays as it was.
                reload()
            } catch (e: Exception) {
                failed = creatorMessage(e)
            }
        }
    }

    // Keyed on api, so a new api instance triggers a fresh load.
    LaunchedEffect(api) { reload() }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
        Text(
            "Un modèle est une tâche et ses suites, sans horaire. Crée-le depuis une tâche " +
                "(« Enregistrer comme modèle »), puis choisis-le quand tu crées une nouvelle " +
                "tâche.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        failed?.let { Banner("⚠ $it", true, actionLabel = "Réessayer") { scope.launch { reload() } } }
        if (loading) Text("Chargement…")
        // Hidden while an error shows, so an unreachable server is not reported as having no
        // templates.
        if (!loading && templates.isEmpty() && failed == null) {
            Text("Aucun modèle enregistré.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
        ) {
            // Keying by id keeps row identity when a reload removes or reorders templates.
            items(templates, key = { it.id }) { t -> TemplateRow(t, actionState) }
        }
    }
    // current is captured by the dialog lambdas, so the template id remains available after action
    // is reset to null.
    when (val current = action) {
        null -> Unit
        is ManageAction.Rename ->
            NameDialog("Renommer le modèle", current.template.name, "Renommer",
                onDismiss = { action = null }) { name ->
                action = null
                perform { api.renameTemplate(current.template.id, name) }
            }
        is ManageAction.Delete -> HaaAlertDialog(
            onDismissRequest = { action = null },
            confirmButton = { TextButton({ action = null
                perform { api.deleteTemplate(current.template.id) } }) { Text("Supprimer") } },
            dismissButton = { TextButton({ action = null }) { Text("Annuler") } },
            text = { Text("Supprimer le modèle « ${current.template.name} » ?") },
            title = { Text("Supprimer le modèle") },
        )
    }
}
