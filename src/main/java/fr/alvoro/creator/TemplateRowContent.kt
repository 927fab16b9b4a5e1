/*
 * Draws one template as a card row with a badge, its name, and rename and delete buttons. The
 * buttons do not call the API themselves; they only store the requested ManageAction in shared
 * state.
 */
package fr.alvoro.creator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.HaaTheme

private const val renameLabel = "Renommer"
private const val deleteLabel = "Supprimer"

@Composable
internal fun TemplateRow(template: TemplateInfo, action: MutableState<ManageAction?>) {
    HaaCard {
        Row(
            modifier = Modifier.padding(HaaSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
        ) {
            KindBadge(HaaTheme.colors.task, "📚")
            Text(
                template.name,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            // This overwrites any pending action, so the last button pressed wins.
            TextButton(onClick = { action.value = ManageAction.Rename(template) }) {
                Text(renameLabel)
            }
            TextButton(onClick = { action.value = ManageAction.Delete(template) }) {
                Text(deleteLabel)
            }
        }
    }
}
