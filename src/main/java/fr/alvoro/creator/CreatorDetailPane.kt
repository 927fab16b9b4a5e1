/*
 * Shows the creator screen's detail side by reading the shared screen state. Depending on that
 * state, it renders a task editor, an event editor, the templates list or an empty placeholder.
 * Each editor gets callbacks that write a new Screen back into screen, and some also set showTree.
 * Navigation therefore works by mutating shared MutableState objects. The next composition then
 * picks the matching branch.
 */
package fr.alvoro.creator

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import java.time.LocalDate

@Composable
internal fun CreatorScreenDetailContent(
    api: CreatorApi,
    state: CreatorState,
    wide: Boolean,
    gate: EditorGate,
    screen: MutableState<Screen>,
    showTree: MutableState<Boolean>,
    day: MutableState<LocalDate>,
    modifier: Modifier,
) {
    // Read into a local so the when branches can smart-cast one stable value rather than the
    // mutable property.
    val current = screen.value
    when (current) {
        is Screen.Edit -> {
            // Keyed so the editor is recreated when another task, version or parent is opened
            key(current.target.existing?.id, current.target.existing?.version, current.target.parentId) {
                // Callbacks in order: return to the tree; return to the tree and hide it; edit
                // another task with the tree shown; start a new child under parentId with the tree
                // shown; open templates with this task as import parent.
                TaskEditor(api, state, current.target, { screen.value = Screen.Tree }, { screen.value = Screen.Tree; showTree.value = false }, { task -> screen.value = Screen.Edit(EditTarget(task, null)); showTree.value = true }, { parentId -> screen.value = Screen.Edit(EditTarget(null, parentId)); showTree.value = true }, { task -> screen.value = Screen.Templates(task) }, wide, day.value, gate, modifier)
            }
        }
        is Screen.EditEvent -> {
            // Keyed so the editor is recreated when another event or version is opened
            key(current.existing?.id, current.existing?.version) {
                // Reading day.value here makes a later day change recompose this branch.
                EventEditor(api, state, current.existing, day.value, { screen.value = Screen.Tree }, modifier)
            }
        }
        is Screen.Templates -> {
            TemplatesScreen(api, state, current.importParent, { screen.value = Screen.Tree }, modifier)
        }
        // Tree means nothing is open in the detail pane, so only a placeholder is drawn.
        Screen.Tree -> {
            NoTaskSelected(modifier)
        }
    }
}
