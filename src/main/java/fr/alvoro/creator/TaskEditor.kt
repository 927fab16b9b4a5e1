/*
 * The one task editor, for a new task, a follow-up (suite) under a parent, a sensor action or an
 * existing task. An existing task is locked on the box while it is open; a lock held by another
 * aidant leaves the editor read-only. Saving checks the form step by step (stepProblems), then
 * sends the draft through TaskDraftService with the version it was read at, so a change made
 * elsewhere meanwhile comes back as a conflict, and a send that cannot reach the box is kept on the
 * phone as unsent. An existing task can also be run now, skipped on the chosen day, saved as a
 * template, deleted, and given follow-ups. Leaving with unsaved changes asks first, through the
 * EditorGate the callers share.
 */
package fr.alvoro.creator

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.alvoro.core.ApiException
import fr.alvoro.core.HaaAlertDialog
import fr.alvoro.core.HaaSpacing
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Hosts every editing case in one composable: target picks the starting form (an existing task, a
 * blank sensor action or a blank task or follow-up), day supplies the default date of a new task
 * and the day the skip button acts on, and gate receives the leave check so callers can ask before
 * navigating away.
 */
@Composable
fun TaskEditor(
    api: CreatorApi,
    state: CreatorState,
    target: EditTarget,
    onDone: () -> Unit,
    onSave: () -> Unit,
    /** Opens another task (a follow-up) in the editor. */
    onOpenTask: (CreatorTask) -> Unit,
    /** Opens a blank follow-up under the given parent id. */
    onNewChild: (String) -> Unit,
    /** Opens the templates to import one as a follow-up of the task. */
    onTemplate: (CreatorTask) -> Unit = {},
    wide: Boolean = false,
    day: LocalDate = LocalDate.now(),
    gate: EditorGate,
    modifier: Modifier = Modifier,
) {
    // Used by act and reload; this scope is cancelled when the editor leaves composition, which is
    // why the unlock on dispose uses its own scope.
    val scope = rememberCoroutineScope()
    // The version being edited; replaced when a skip or a reload brings a newer one.
    var current by remember { mutableStateOf(target.existing) }
    // An existing task keeps its own parent; a new follow-up takes the parent from the target, and
    // a new top-level task has none, so parent is null.
    val parentId = target.existing?.parentId ?: target.parentId
    // Looked up again on every recomposition, so it is null while state.allTasks does not hold
    // that id.
    val parent = state.allTasks.firstOrNull { it.id == parentId }
    // Remembered without keys: a later change of target or day does not reset the form. A new task
    // gets the day, formatted by DateText.formatFull, as its date.
    val start = remember {
        val dayText = DateText.formatFull(day)
        when {
            target.existing != null -> TaskForm.from(target.existing)
            target.sensorAction -> TaskForm.blankSensorAction().copy(date = dayText)
            else -> TaskForm.blank(target.parentId).copy(date = dayText)
        }
    }
    // The last form known to be stored; form != saved is the dirty test used by leave and by
    // EditorUi, so every path that stores or drops the edits sets saved = form.
    var saved by remember { mutableStateOf(start) }
    var form by remember { mutableStateOf(start) }
    var busy by remember { mutableStateOf(false) }
    // Stays false until the first save attempt; from then on the per-step problems are shown live
    // under the fields.
    var tried by remember { mutableStateOf(false) }
    var problems by remember { mutableStateOf<List<String>>(emptyList()) }
    var failure by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // Set only when the lock call fails with errorCode "locked"; any non-null value makes the
    // editor read-only.
    var lockedOut by remember { mutableStateOf<String?>(null) }
    // True only after api.lock succeeded, so the unlock on dispose is sent only for a lock this
    // editor took.
    var holding by remember { mutableStateOf(false) }
    // The navigation waiting for the discard dialog; non-null shows that dialog.
    var leaving by remember { mutableStateOf<(() -> Unit)?>(null) }
    var deleting by remember { mutableStateOf(false) }
    var naming by remember { mutableStateOf(false) }
    // Rebuilt when state changes; the task list is passed as a lambda, so the service reads the
    // current list at each submit.
    val service = remember(state) { TaskDraftService(api, state.unsent) { state.allTasks } }
    val readOnly = lockedOut != null

    // Leaving with unsaved changes asks first; the same rule answers the gate for the callers.
    val leave: (() -> Unit) -> Unit = { go -> if (form != saved && lockedOut == null) leaving = go else go() }
    // Keyed on gate: a new gate gets the check and the old one is cleared on dispose. The
    // registered lambda reads form, saved and lockedOut through their state, so it sees current
    // values.
    DisposableEffect(gate) {
        gate.request = leave
        onDispose { gate.request = null }
    }
    // An existing task is locked while it is open, and released once the editor goes away.
    LaunchedEffect(Unit) {
        // A new task has nothing to lock, so the effect ends here.
        val id = target.existing?.id ?: return@LaunchedEffect
        try {
            api.lock(id)
            holding = true
        } catch (e: Exception) {
            // Only the "locked" error code means another aidant holds the task; any other failure
            // is shown as an error and the editor stays editable, with holding still false.
            if ((e as? ApiException)?.errorCode == "locked") lockedOut = creatorMessage(e)
            else failure = creatorMessage(e)
        }
    }
    DisposableEffect(Unit) {
        onDispose {
            val id = target.existing?.id
            // Launched in a fresh IO scope because the composition scope is already being
            // cancelled; runCatching drops any unlock failure, and nothing waits for the call.
            if (holding && id != null) CoroutineScope(Dispatchers.IO).launch { runCatching { api.unlock(id) } }
        }
    }

    /** Runs one box call, showing its failure; [block] returns the message to show, if any. */
    fun act(block: suspend () -> String?) {
        // Clears the previous failure and info before the call, so only the outcome of this call
        // is shown; busy disables the action buttons until finally resets it.
        busy = true
        failure = null
        info = null
        scope.launch {
            try {
                // The block's return value becomes the info banner; null leaves no banner.
                info = block()
            } catch (e: Exception) {
                failure = creatorMessage(e)
            } finally {
                busy = false
            }
        }
    }

    fun submit(asDraft: Boolean) {
        tried = true
        // A draft is checked on the message step only; a full save checks every step from
        // STEP_MESSAGE to STEP_ANSWER and adds the form's whenProblems.
        val steps = if (asDraft) STEP_MESSAGE..STEP_MESSAGE else STEP_MESSAGE..STEP_ANSWER
        val found = steps.flatMap { stepProblems(form, parent, it) }.map { it.message } +
            if (asDraft) emptyList() else form.whenProblems()
        // Several steps can report the same message, so duplicates are dropped; any problem left
        // stops the save before anything is sent.
        problems = found.distinct()
        if (problems.isNotEmpty()) return
        val draft = form.toDraft().copy(isDraft = asDraft)
        act {
            // current is null for a new task; for an existing one the service sends the draft with
            // the version it was read at.
            when (val result = service.submit(draft, current)) {
                is SubmitResult.Saved -> {
                    // Marks the form as stored before leaving so the gate does not ask; onSave and
                    // onDone run through onTasksChanged.
                    saved = form
                    state.onTasksChanged { onSave(); onDone() }
                    null
                }
                is SubmitResult.Invalid -> { problems = result.problems; null }
                is SubmitResult.Failed -> {
                    // A draft kept on the phone counts as stored, so leaving does not ask, and the
                    // unsent list is reloaded; the message is shown whether or not it was kept.
                    if (result.keptOnPhone) { saved = form; state.reloadUnsent() }
                    failure = result.message
                    null
                }
            }
        }
    }

    // Takes the task returned by a skip or restore; only skippedDates is copied into form and
    // saved, so other unsaved edits survive and the dirty state does not change.
    fun reload(task: CreatorTask) {
        current = task
        form = form.copy(skippedDates = task.draft.skippedDates)
        saved = saved.copy(skippedDates = task.draft.skippedDates)
        scope.launch { state.refresh() }
    }

    // Gathers the form, flags and callbacks that TaskFields, ActionButtons and SuiteList read.
    // Each move to another screen goes through leave, drafts are offered only for a new task or
    // one that is still a draft, and step problems stay empty until the first save attempt.
    val ui = EditorUi(
        api = api, state = state, existing = current, parent = parent, form = form,
        onForm = { form = it }, readOnly = readOnly, busy = busy, problems = problems,
        failure = failure, info = info,
        onSave = { submit(false) },
        onOpenSuite = { task -> leave { onOpenTask(task) } },
        onNewSuite = { current?.let { task -> leave { onNewChild(task.id) } } },
        onSuiteFromTemplate = { current?.let { task -> leave { onTemplate(task) } } },
        onRunNow = { current?.let { task -> act { api.runNow(task.id); "C'est parti : la tâche passe sur la tablette." } } },
        onSaveTemplate = { naming = true },
        onDelete = { deleting = true },
        canDraft = current == null || current?.isDraft == true,
        onSaveDraft = { submit(true) },
        stepProblems = if (tried) (STEP_MESSAGE..STEP_ANSWER).flatMap { stepProblems(form, parent, it) } else emptyList(),
        dirty = form != saved,
        onRestoreDay = { date ->
            current?.let { task ->
                act { reload(api.skipDay(task.id, date, false) ?: api.task(task.id).task); "Le ${DateText.format(date)} est rétabli." }
            }
        },
    )

    Column(modifier.fillMaxSize()) {
        val title = when {
            current != null -> "Modifier la tâche"
            form.isSubtask -> "Nouvelle suite"
            form.sensorAction -> "Nouvelle action par capteur"
            else -> "Nouvelle tâche"
        }
        // The wide layout shows it as a close button and the narrow one as back; both go through
        // the leave check.
        val close = { leave(onDone) }
        CreatorBar(title, onClose = if (wide) close else null, onBack = if (wide) null else close)
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(HaaSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.md),
        ) {
            lockedOut?.let { Banner("🔒 $it Tu peux regarder la tâche, pas la modifier.", isError = true) }
            // Recharger fetches the task again and resets current, form and saved to it, dropping
            // local edits; a new task has nothing to reload, so no action is offered.
            failure?.let { message ->
                val task = current
                Banner("⚠ $message", isError = true, actionLabel = if (task != null) "Recharger" else null,
                    onAction = { if (task != null) act { val fresh = api.task(task.id).task
                        current = fresh; form = TaskForm.from(fresh); saved = form; null } })
            }
            info?.let { Banner(it) }
            if (problems.isNotEmpty()) Banner(problems.joinToString("\n") { "• $it" }, isError = true)
            TaskFields(ui, parent)
            // When skipDay returns null, the task is fetched again so reload still gets a fresh
            // copy.
            ActionButtons(ui, day) { date ->
                current?.let { t -> act { reload(api.skipDay(t.id, date) ?: api.task(t.id).task); "Le ${DateText.format(date)} est sauté." } }
            }
            current?.let { SuiteList(ui, it) }
        }
    }

    // Confirming first sets saved = form, so the navigation that follows passes the gate without
    // asking again.
    leaving?.let { go ->
        HaaAlertDialog(
            onDismissRequest = { leaving = null },
            title = { Text("Abandonner les modifications ?") },
            text = { Text("Ce que tu as changé n'est pas enregistré.") },
            confirmButton = { TextButton({ leaving = null; saved = form; go() }) { Text("Abandonner") } },
            dismissButton = { TextButton({ leaving = null }) { Text("Continuer") } },
        )
    }
    // Snapshot of current so both dialogs below use the same task.
    val task = current
    if (deleting && task != null) {
        HaaAlertDialog(
            onDismissRequest = { deleting = false },
            title = { Text("Supprimer « ${task.title} » ?") },
            text = { Text("La tâche disparaît de la tablette.") },
            confirmButton = {
                TextButton({
                    deleting = false
                    // saved = form before onTasksChanged(onDone) keeps the gate from asking about
                    // edits to a deleted task.
                    act { api.delete(task.id); saved = form; state.onTasksChanged(onDone); null }
                }) { Text("Supprimer") }
            },
            dismissButton = { TextButton({ deleting = false }) { Text("Annuler") } },
        )
    }
    if (naming && task != null) {
        NameDialog("Enregistrer comme modèle", task.title, "Enregistrer", onDismiss = { naming = false }) { name ->
            naming = false
            // The info banner shows the name the box returns, which may differ from the one typed.
            act { val template = api.saveTemplate(task.id, name); "Modèle « ${template.name} » enregistré." }
        }
    }
}

/** A field's message under it, in the error colour. */
@Composable
private fun FieldError(message: String?) {
    if (message != null) Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

/**
 * The form's fields, split into When, Content, Question and Display sections; every change goes
 * through ui.onForm as a copy of the form, and each field's error comes from ui.stepProblems.
 */
@Composable
private fun TaskFields(ui: EditorUi, parent: CreatorTask?) {
    val form = ui.form
    val problems = ui.stepProblems
    OutlinedTextField(
        form.title, { ui.onForm(form.copy(title = it)) }, Modifier.fillMaxWidth(),
        label = { Text("Message (affiché dans l'agenda)") }, isError = problems.has(FormField.TITLE),
    )
    FieldError(problems.message(FormField.TITLE))

    SectionLabel("Quand")
    // Order matters: a follow-up always gets the link fields, even as a sensor action; a sensor
    // action in EVENT behaviour gets no schedule; any other task gets the schedule, with the
    // sensor condition before it and the loop after it for a sensor action.
    when {
        form.isSubtask -> {
            Text("Après « ${parent?.title.orEmpty()} »", style = MaterialTheme.typography.bodyMedium)
            PillRow {
                for (kind in availableLinkKinds(parent)) {
                    Pill(kind.label, form.linkKind == kind) { ui.onForm(form.copy(linkKind = kind)) }
                }
            }
            FieldError(problems.message(FormField.LINK_KIND))
            NumberField("Délai après le parent (minutes)", form.linkDelay, { ui.onForm(form.copy(linkDelay = it)) },
                Modifier.fillMaxWidth())
            FieldError(problems.message(FormField.LINK_DELAY))
            if (form.linkKind == LinkKind.SENSOR) {
                SensorConditionFields(ui)
                SensorLoopFields(ui)
            }
        }
        form.sensorAction && form.behavior == SensorBehavior.EVENT -> {
            SensorConditionFields(ui)
            SensorEventFields(ui)
        }
        else -> {
            if (form.sensorAction) SensorConditionFields(ui)
            ScheduleFields(ui)
            if (form.sensorAction) SensorLoopFields(ui)
        }
    }

    SectionLabel("Contenu")
    PillRow {
        for (kind in ContentKind.entries) {
            Pill(kind.label, form.kind == kind) {
                // The chosen media survives a kind change only when a media in state.media has
                // that id and the kind mediaKindOrNull gives for the new content kind; e.g. going
                // from video to audio with a video chosen clears mediaId.
                val keep = form.mediaId?.takeIf { id -> ui.state.media.any { it.id == id && it.kind == mediaKindOrNull(kind) } }
                ui.onForm(form.copy(kind = kind, mediaId = keep))
            }
        }
    }
    val mediaKind = mediaKindOrNull(form.kind)
    if (mediaKind != null) {
        PillRow {
            for (media in ui.state.media.filter { it.kind == mediaKind }) {
                // A media with a blank filename is shown by its id.
                Pill(media.filename.ifBlank { media.id }, form.mediaId == media.id) { ui.onForm(form.copy(mediaId = media.id)) }
            }
            // Never shown as selected; it switches the content to QUESTION and clears the media.
            Pill("Aucun média", false) { ui.onForm(form.copy(kind = ContentKind.QUESTION, mediaId = null)) }
        }
        FieldError(problems.message(FormField.MEDIA))
    }

    if (form.kind.asksQuestion) {
        SectionLabel("Question")
        OutlinedTextField(
            form.question, { ui.onForm(form.copy(question = it)) }, Modifier.fillMaxWidth(),
            label = { Text("Question posée (réponse oui / non)") }, isError = problems.has(FormField.QUESTION),
        )
        FieldError(problems.message(FormField.QUESTION))
        SwitchRow("Reposer la question sans réponse", form.repeatOn) { ui.onForm(form.copy(repeatOn = it)) }
        // The count and delay fields stay visible while either the repeat or the escalation switch
        // is on.
        if (form.repeatOn || form.escalationOn) {
            Row(horizontalArrangement = Arrangement.spacedBy(HaaSpacing.md)) {
                NumberField("Répétitions", form.repeatCount, { ui.onForm(form.copy(repeatCount = it)) }, Modifier.weight(1f))
                NumberField("Toutes les (min)", form.repeatDelay, { ui.onForm(form.copy(repeatDelay = it)) }, Modifier.weight(1f))
            }
            FieldError(problems.message(FormField.REPEAT))
        }
        SwitchRow("Prévenir un aidant sans réponse", form.escalationOn) { ui.onForm(form.copy(escalationOn = it)) }
        if (form.escalationOn) {
            PillRow {
                for (mode in EscalationMode.entries) {
                    Pill(mode.label, form.escalationMode == mode) { ui.onForm(form.copy(escalationMode = mode)) }
                }
            }
            PillRow {
                // Only aidants that can be alerted are listed; tapping one adds its id to
                // aidantIds or removes it if it is there.
                for (aidant in ui.state.aidants.filter { it.canBeAlerted }) {
                    val on = aidant.id in form.aidantIds
                    Pill(aidant.displayName, on) {
                        ui.onForm(form.copy(aidantIds = if (on) form.aidantIds - aidant.id else form.aidantIds + aidant.id))
                    }
                }
            }
            FieldError(problems.message(FormField.AIDANTS))
        }
    }

    SectionLabel("Affichage")
    SwitchRow("Visible sur la tablette", form.visible) { ui.onForm(form.copy(visible = it)) }
    SwitchRow("Activée", form.enabled) { ui.onForm(form.copy(enabled = it)) }
}

/** Once or weekly, the days, the optional bounds and the time of a top-level task. */
@Composable
private fun ScheduleFields(ui: EditorUi) {
    val form = ui.form
    val problems = ui.stepProblems
    PillRow {
        Pill("Une seule fois", !form.recurring) { ui.onForm(form.copy(recurring = false)) }
        Pill("Chaque semaine", form.recurring) { ui.onForm(form.copy(recurring = true)) }
    }
    if (form.recurring) {
        PillRow {
            // Selected only when all seven days are set; tapping it sets days 1 to 7.
            Pill("Tous", form.days.size == 7) { ui.onForm(form.copy(days = (1..7).toSet())) }
            for ((value, label) in dayLabels) {
                Pill(label, value in form.days) {
                    ui.onForm(form.copy(days = if (value in form.days) form.days - value else form.days + value))
                }
            }
        }
        FieldError(problems.message(FormField.DAYS))
        SwitchRow("À partir d'une date", form.fromOn) { ui.onForm(form.copy(fromOn = it)) }
        if (form.fromOn) DateField("Début (JJ/MM/AAAA)", form.from, problems.message(FormField.FROM)) { ui.onForm(form.copy(from = it)) }
        SwitchRow("Jusqu'à une date", form.untilOn) { ui.onForm(form.copy(untilOn = it)) }
        if (form.untilOn) DateField("Fin (JJ/MM/AAAA)", form.until, problems.message(FormField.UNTIL)) { ui.onForm(form.copy(until = it)) }
    } else {
        // dateEdited marks that the date was typed rather than prefilled.
        DateField("Date (JJ/MM/AAAA)", form.date, problems.message(FormField.DATE)) { ui.onForm(form.copy(date = it, dateEdited = true)) }
    }
    OutlinedTextField(
        form.time, { ui.onForm(form.copy(time = TimeText.mask(it))) }, Modifier.fillMaxWidth(),
        label = { Text("Heure (HH:MM)") }, singleLine = true, isError = problems.has(FormField.TIME),
    )
    FieldError(problems.message(FormField.TIME))
}

@Composable
private fun DateField(label: String, value: String, error: String?, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true, isError = error != null)
    FieldError(error)
}

/** Save (and draft) for every task; run, skip the chosen day, template and delete for a saved one. */
@Composable
private fun ActionButtons(ui: EditorUi, day: LocalDate, onSkip: (String) -> Unit) {
    // A read-only editor shows no action buttons at all, not even save.
    if (ui.readOnly) return
    val task = ui.existing
    Row(horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
        Button(onClick = ui.onSave, enabled = !ui.busy) { Text("Enregistrer") }
        if (ui.canDraft) OutlinedButton(onClick = ui.onSaveDraft, enabled = !ui.busy) { Text("Brouillon") }
    }
    // A task not yet saved only gets the save buttons.
    if (task == null) return
    PillRow {
        OutlinedButton(onClick = ui.onRunNow, enabled = !ui.busy) { Text("▶ Lancer maintenant") }
        // Offered only for a Daily schedule that occurs on the chosen day; the date is sent as
        // LocalDate.toString, the ISO yyyy-MM-dd form.
        if (task.draft.schedule is Schedule.Daily && occursOn(task, day)) {
            OutlinedButton(onClick = { onSkip(day.toString()) }, enabled = !ui.busy) {
                Text("Sauter le ${DateText.format(day.toString())}")
            }
        }
        OutlinedButton(onClick = ui.onSaveTemplate, enabled = !ui.busy) { Text("📚 Enregistrer comme modèle") }
        TextButton(onClick = ui.onDelete, enabled = !ui.busy) { Text("Supprimer", color = MaterialTheme.colorScheme.error) }
    }
    // Each skipped date gets its own restore button, which goes through onRestoreDay.
    for (date in ui.form.skippedDates) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Sautée le ${DateText.format(date)}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { ui.onRestoreDay(date) }, enabled = !ui.busy) { Text("Rétablir") }
        }
    }
}

/** The task's follow-ups, each opening in the editor, and the two ways to add one. */
@Composable
private fun SuiteList(ui: EditorUi, task: CreatorTask) {
    SectionLabel("Suites")
    // Direct children only: tasks whose parentId is this task's id.
    val suites = ui.state.allTasks.filter { it.parentId == task.id }
    if (suites.isEmpty()) {
        Text("Aucune suite.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    for (suite in suites) {
        // Prefixed with the link label from the follow-up's parent link, or nothing when it has
        // none.
        Text(
            "${suite.draft.parent?.let(::linkLabel).orEmpty()} → ${suite.title}",
            Modifier.fillMaxWidth().clickable { ui.onOpenSuite(suite) }.padding(vertical = HaaSpacing.sm),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // Adding follow-ups is hidden while the editor is read-only; opening an existing one is not.
    if (!ui.readOnly) PillRow {
        OutlinedButton(onClick = ui.onNewSuite) { Text("＋ Nouvelle suite") }
        OutlinedButton(onClick = ui.onSuiteFromTemplate) { Text("📚 Suite depuis un modèle") }
    }
}
