/*
 * Renders one template as a card. A header row shows a task-coloured badge and the template name,
 * and a second row holds the Import button. Pressing it does not import anything itself: it stores
 * a TemplateAction.Import in the shared action state for other code to act on.
 */
package fr.alvoro.creator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.HaaTheme

/** Le libellé du bouton d'import d'un modèle. */
@Composable
internal fun ImportButtonContent() {
    Text("Utiliser")
}

@Composable
internal fun TemplateCard(template: TemplateInfo, action: MutableState<TemplateAction?>) {
    val colors = HaaTheme.colors
    Column(
        Modifier.padding(HaaSpacing.md),
        verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HaaSpacing.md),
        ) {
            KindBadge(colors.task, "📚")
            // Weight 1f lets the name fill whatever row width the badge leaves.
            Text(template.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(HaaSpacing.xs),
            verticalAlignment = Alignment.Top,
        ) {
            // The click lambda is remembered per template, so recompositions reuse it. Setting
            // action.value passes the chosen template to whichever code reads that state.
            Button(onClick = remember(template) { { action.value = TemplateAction.Import(template) } }) { ImportButtonContent() }
        }
    }
}
