/*
 * Lays out the creator screen inside a constrained box and hosts the dialogs that either pane can
 * open. The panes never call back into this function directly: they write the shared MutableState
 * holders (screenState, choosingState, viewingState, dayState), and the recomposition that follows
 * reads them to switch content or show a dialog. An event-scope request arrives through
 * state.scopeAsk. It is shown here and cleared before the chosen change is applied.
 */
package fr.alvoro.creator

import android.content.res.Configuration
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import fr.alvoro.core.HaaSizes
import fr.alvoro.core.isPhoneLandscape
import java.time.LocalDate

/**
 * Contenu du [BoxWithConstraintsScope] de l'écran créateur : deux volets côte à côte (arbre et panneau
 * de l'élément) en paysage large, sinon l'un ou l'autre. Porte aussi les dialogues gérés à ce niveau :
 * choix de l'élément à ajouter, consultation d'un évènement importé, et choix de la portée d'une
 * modification d'évènement.
 */
@Composable
internal fun BoxWithConstraintsScope.CreatorScreenBoxContent(
    state: CreatorState,
    screenState: MutableState<Screen>,
    viewingState: MutableState<PlanningEvent?>,
    today: LocalDate,
    changeDay: (LocalDate) -> Unit,
    onClose: () -> Unit,
    onReconnect: (() -> Unit)?,
    dayState: MutableState<LocalDate>,
    choosingState: MutableState<Boolean>,
    api: CreatorApi,
    gate: EditorGate,
) {
    // Both conditions are required, so a portrait screen stays single-pane however wide it is.
    val wide = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE &&
        maxWidth >= 480.dp
    // Sur téléphone en paysage, vrai quand le volet de gauche affiche l'arbre (sinon le planning).
    val showTreeState = remember { mutableStateOf(false) }
    var showTree by showTreeState
    // Largeur du volet de gauche : fixe sur téléphone en paysage, sinon largeur du rail ± 40.dp
    // selon le point de rupture large.
    val phoneLandscape = isPhoneLandscape()
    val paneWidth = when {
        phoneLandscape && showTree -> PHONE_TREE_PANE_WIDTH
        phoneLandscape -> PHONE_CALENDAR_PANE_WIDTH
        maxWidth >= HaaSizes.wideBreakpoint -> HaaSizes.railWidth + 40.dp
        else -> HaaSizes.railWidth - 40.dp
    }
    // Null unless the screen is Screen.Edit with an existing target, so the tree highlights
    // nothing while an event or template is open.
    val selectedId = (screenState.value as? Screen.Edit)?.target?.existing?.id
    // Imported events always open the read-only dialog. Others open in the editor only when
    // state.events holds an entry with the same id; otherwise they also fall back to the dialog.
    val openEvent: (PlanningEvent) -> Unit = remember(state) {
        { event ->
            val own = if (event.imported) null else state.events.firstOrNull { it.id == event.uid }
            if (own != null) screenState.value = Screen.EditEvent(own) else viewingState.value = event
        }
    }

    // Both panes take a Modifier so the same content can be sized by the row's weight in wide mode
    // or fill the whole box when shown alone.
    val treeContent = @Composable { m: Modifier ->
        CreatorScreenListContent(
            state, selectedId, today, changeDay, onClose, onReconnect, openEvent,
            dayState, screenState, choosingState, m,
        )
    }
    val editorContent = @Composable { m: Modifier ->
        CreatorScreenDetailContent(api, state, wide, gate, screenState, showTreeState, dayState, m)
    }

    if (wide) {
        Row(Modifier.fillMaxSize()) {
            val onBackFromTree = remember { { showTree = false } }
            val chosen = dayState.value
            // Setting showTree also changes paneWidth on the next recomposition, so on a phone in
            // landscape the left pane widens to the tree width as editing starts.
            val startEditing = remember { { t: CreatorTask ->
                screenState.value = Screen.Edit(EditTarget(t, null))
                showTree = true
            } }
            TaskTreePane(
                state, selectedId, showTree, onBackFromTree, today, chosen, changeDay, startEditing,
                { choosingState.value = true }, openEvent, onClose, onReconnect,
                Modifier.width(paneWidth).fillMaxHeight(),
            )
            VerticalDivider()
            // The editor takes whatever width is left after the fixed left pane and the divider.
            editorContent(Modifier.weight(1f).fillMaxHeight())
        }
    } else {
        // When narrow, only Screen.Tree shows the list; every other screen, including Templates,
        // gets the detail content.
        when (screenState.value) {
            Screen.Tree -> treeContent(Modifier.fillMaxSize())
            else -> editorContent(Modifier.fillMaxSize())
        }
    }

    // Each choice clears choosingState before navigating, so the chooser closes in the same
    // recomposition that switches screens.
    if (choosingState.value) {
        NewItemDialog(
            onTask = { choosingState.value = false; screenState.value = Screen.Edit(EditTarget(null, null)) },
            onEvent = { choosingState.value = false; screenState.value = Screen.EditEvent(null) },
            onTemplate = { choosingState.value = false; screenState.value = Screen.Templates(importParent = null) },
            onDismiss = { choosingState.value = false },
        )
    }

    // The dialog stays up while viewingState holds an event; closing it sets the state back to
    // null.
    viewingState.value?.let { ImportedEventDialog(it) { viewingState.value = null } }

    // Portée d'une modification d'évènement : appliquée avec la date de l'évènement, ou sans date.
    val eventScopeScope = rememberCoroutineScope()
    // "This day" applies the change with the event's own date and "the series" with a null date.
    // Both clear scopeAsk first, while dismiss only clears it and applies nothing. The callbacks
    // are keyed on ask, so a new request gets fresh ones, and the coroutine scope passed along is
    // cancelled when this content leaves composition.
    state.scopeAsk?.let { ask ->
        EventScopeDialog(
            ask,
            onDay = remember(state, eventScopeScope, ask) { {
                state.scopeAsk = null
                state.applyEventState(eventScopeScope, ask.event, ask.event.date, ask.visible, ask.enabled) } },
            onSeries = remember(state, eventScopeScope, ask) { {
                state.scopeAsk = null
                state.applyEventState(eventScopeScope, ask.event, null, ask.visible, ask.enabled) } },
            onDismiss = remember(state) { { state.scopeAsk = null } },
        )
    }
}
