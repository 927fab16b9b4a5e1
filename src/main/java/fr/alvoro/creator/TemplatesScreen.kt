/*
 * Shows the saved templates and turns one of them either into a standalone task or into a
 * follow-up of `importParent`, depending on whether that parameter is null. The list is fetched
 * once through `reload`, and a row's import gesture only records a pending `action`. That action
 * opens the matching dialog, whose confirmation hands an import call to `perform`, which
 * runs it in a coroutine. `templates`, `failure` and `loading` live in the composable and are
 * written only through lambdas passed into `reload` and `perform`, so both helpers update the same
 * screen state.
 */
package fr.alvoro.creator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import fr.alvoro.core.HaaAlertDialog
import fr.alvoro.core.HaaSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Le catalogue des modèles et leur usage : importer comme tâche autonome ou ajouter après une
 * tâche existante.
 */
@Composable
fun TemplatesScreen(
    api: CreatorApi,
    state: CreatorState,
    importParent: CreatorTask?,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Coroutines started by `perform` belong to this composition and are cancelled when the screen
    // leaves it.
    val scope = rememberCoroutineScope()
    var templates by remember { mutableStateOf<List<TemplateInfo>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var failure by remember { mutableStateOf<String?>(null) }

    // Le modèle choisi, en attente de la confirmation du dialogue d'import.
    val actionState = remember { mutableStateOf<TemplateAction?>(null) }
    var action by actionState

    // With the `Unit` key the fetch runs once per entry into composition; `loading` starts true,
    // so "Chargement…" shows until `reload` clears it in its `finally`.
    LaunchedEffect(Unit) { reload(api, { templates = it }, { failure = it }, { loading = it }) }

    Column(modifier = modifier.fillMaxSize()) {
        CreatorBar(
            title =
                if (importParent == null) "Nouvelle tâche depuis un modèle"
                else "Modèle pour « ${importParent.title} »",
            onBack = onDone,
        )

        Column(
            Modifier.fillMaxSize().padding(HaaSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
        ) {
            Text(
                text =
                    if (importParent == null)
                        "Choisis le modèle de la nouvelle tâche. Pour les renommer ou les supprimer : Médias, onglet « Modèles »."
                    else "Choisis le modèle à ajouter comme suite.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            failure?.let { Banner("⚠ $it", isError = true) }
            if (loading) Text("Chargement…")
            // The empty-list message requires a finished load with no error, so a failed fetch
            // shows only the banner and not "Aucun modèle".
            if (!loading && templates.isEmpty() && failure == null) Text("Aucun modèle enregistré.")

            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
            ) {
                // Keying rows by template id keeps each row's identity when the list is replaced
                // by a later fetch.
                items(templates, key = { it.id }) { template ->
                    // L'import est le seul geste : les suppressions n'existent que
                    // dans l'onglet « Modèles » des Médias.
                    HaaCard(Modifier.fillMaxWidth()) { TemplateCard(template, actionState) }
                }
            }
        }
    }

    // The dialog is emitted after the column so it overlays the screen; each confirm clears
    // `action` before launching work, so the dialog closes whether or not the creation later
    // succeeds.
    action?.let { current ->
        when (current) {
            is TemplateAction.Import ->
                when (importParent) {
                    null ->
                        ImportAsTaskDialog(
                            template = current.template,
                            onDismiss = { action = null },
                            onConfirm = { time ->
                                action = null
                                perform(
                                    scope,
                                    api,
                                    { templates = it },
                                    { failure = it },
                                    { loading = it },
                                    { importTemplateSelection(api, current, time) },
                                ) {
                                    // Passing this trailing block replaces `perform`'s default
                                    // `after`, so a successful creation does not re-fetch the
                                    // template list; it calls `state.onTasksChanged` with `onDone`
                                    // instead.
                                    state.onTasksChanged(onDone)
                                }
                            },
                        )

                    else ->
                        ImportAsSubtaskDialog(
                            template = current.template,
                            parent = importParent,
                            onDismiss = { action = null },
                            onConfirm = { link ->
                                action = null
                                perform(
                                    scope,
                                    api,
                                    { templates = it },
                                    { failure = it },
                                    { loading = it },
                                    { api.importTemplateAsSubtask(current.template.id, link) },
                                ) {
                                    state.onTasksChanged(onDone)
                                }
                            },
                        )
                }
        }
    }
}

/**
 * On success the new list is assigned and any previous error is cleared; on failure the old list
 * stays and the message is set. The `finally` turns `loading` off in both cases.
 */
private suspend fun reload(
    api: CreatorApi,
    assign: (List<TemplateInfo>) -> Unit,
    fail: (String?) -> Unit,
    setLoading: (Boolean) -> Unit,
) {
    try {
        assign(api.templates())
        fail(null)
    } catch (e: Exception) {
        fail(creatorMessage(e))
    } finally {
        setLoading(false)
    }
}

/** The same reload, writing into state holders (ReloadTemplates). */
internal suspend fun reload(
    api: CreatorApi,
    templates: MutableState<List<TemplateInfo>>,
    failure: MutableState<String?>,
    loading: MutableState<Boolean>,
) = reload(api, { templates.value = it }, { failure.value = it }, { loading.value = it })

/**
 * Starts the work without waiting for it: `block` runs first and `after` only if `block` returned
 * normally. An exception from either one becomes the failure message. When no `after` is given,
 * the template list is reloaded.
 */
private fun perform(
    scope: CoroutineScope,
    api: CreatorApi,
    assign: (List<TemplateInfo>) -> Unit,
    fail: (String?) -> Unit,
    setLoading: (Boolean) -> Unit,
    block: suspend () -> Unit,
    after: suspend () -> Unit = { reload(api, assign, fail, setLoading) },
) {
    // Errors from `block` do not touch `loading`, so the list stays visible beside the error
    // banner.
    scope.launch {
        try {
            block()
            after()
        } catch (e: Exception) {
            fail(creatorMessage(e))
        }
    }
}

@Composable
private fun ImportAsTaskDialog(
    template: TemplateInfo,
    onDismiss: () -> Unit,
    onConfirm: (timeOfDay: String) -> Unit,
) {
    var time by remember { mutableStateOf("08:00") }
    // The pattern only accepts 24-hour two-digit times on the trimmed input: "08:00" and "23:59"
    // pass, while "8:00" and "24:00" fail. A failing value marks the field as an error and
    // disables "Créer". The same trimmed text is what `onConfirm` receives.
    val valid = Regex("""^([01]\d|2[0-3]):[0-5]\d$""").matches(time.trim())

    HaaAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Utiliser « ${template.name} »") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
                Text("La tâche sera créée tous les jours à cette heure. Tu pourras ensuite régler les jours.")
                OutlinedTextField(
                    value = time,
                    onValueChange = { time = it },
                    label = { Text("Heure d'affichage (HH:MM)") },
                    isError = !valid,
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(time.trim()) }, enabled = valid) { Text("Créer") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}

@Composable
private fun ImportAsSubtaskDialog(
    template: TemplateInfo,
    parent: CreatorTask,
    onDismiss: () -> Unit,
    onConfirm: (ParentLink) -> Unit,
) {
    // Sensor links are never offered here, and `first()` requires the parent to allow at least one
    // other link kind.
    val kinds = availableLinkKinds(parent).filter { it != LinkKind.SENSOR }
    // `remember` has no key, so the initial choice is fixed when the dialog first appears and is
    // not recomputed if `kinds` changes.
    var kind by remember { mutableStateOf(kinds.first()) }
    var delay by remember { mutableStateOf("0") }
    // Empty or non-numeric text yields null, which keeps the confirm button disabled.
    val delayValue = delay.toIntOrNull()

    HaaAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("« ${template.name} » après « ${parent.title} »") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs)) {
                ChoiceRows(
                    options = kinds.map { it to it.label },
                    selected = kind,
                    onSelect = { kind = it },
                )
                NumberField("Délai après le parent (minutes)", delay, { delay = it }, Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(ParentLink(kind, parent.id, delayValue ?: 0)) },
                enabled = delayValue != null && delayValue in 0..1440,
            ) { Text("Créer") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}
