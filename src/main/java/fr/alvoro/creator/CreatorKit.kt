/*
 * The creator's small UI kit, shared with the aidant screens: cards, the top bar, banners, pills,
 * labelled switches and fields, the name dialog and the placeholders of empty panes. Each piece
 * takes only what its callers pass.
 */
package fr.alvoro.creator

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import fr.alvoro.core.HaaAlertDialog
import fr.alvoro.core.HaaSizes
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.HaaTheme
import fr.alvoro.core.KindColors

/** Colours of a content kind, from the theme's semantic set. */
@Composable
fun colors(kind: ContentKind): KindColors = when (kind) {
    ContentKind.VIDEO, ContentKind.VIDEO_QUESTION -> HaaTheme.colors.video
    ContentKind.AUDIO, ContentKind.AUDIO_QUESTION -> HaaTheme.colors.audio
    ContentKind.QUESTION -> HaaTheme.colors.question
}

/** The emoji that stands for a content kind on cards and badges. */
fun glyph(kind: ContentKind): String = when (kind) {
    ContentKind.VIDEO -> "🎬"
    ContentKind.AUDIO -> "🎧"
    ContentKind.VIDEO_QUESTION -> "🎬❓"
    ContentKind.AUDIO_QUESTION -> "🎧❓"
    ContentKind.QUESTION -> "❓"
}

/**
 * A list card: an optional coloured stripe on its left edge ([accent]), a thicker outline when
 * [selected], and tappable when [onClick] is given.
 */
@Composable
fun HaaCard(
    modifier: Modifier = Modifier,
    accent: Color? = null,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val border = if (selected) BorderStroke(HaaSizes.selectedBorder, accent ?: scheme.primary)
    else BorderStroke(HaaSizes.hairline, scheme.outlineVariant)
    val body: @Composable () -> Unit = {
        if (accent == null) content()
        else Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
            Box(Modifier.width(HaaSizes.stripe).fillMaxHeight().background(accent))
            Box(Modifier.weight(1f)) { content() }
        }
    }
    val colors = CardDefaults.cardColors(containerColor = scheme.surface)
    val elevation = CardDefaults.cardElevation(defaultElevation = HaaSizes.elevation)
    if (onClick != null) {
        Card(onClick, modifier, colors = colors, elevation = elevation, border = border) { body() }
    } else {
        Card(modifier, colors = colors, elevation = elevation, border = border) { body() }
    }
}

/** Top bar of a creator screen: back arrow or close cross, title, then [actions]. */
@Composable
fun CreatorBar(
    title: String,
    onClose: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = HaaSizes.elevation) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = HaaSpacing.xs, vertical = HaaSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
            }
            Text(
                title,
                Modifier.weight(1f).padding(horizontal = HaaSpacing.md),
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
            )
            actions()
            if (onClose != null) IconButton(onClick = onClose) {
                Icon(Icons.Filled.Close, contentDescription = "Fermer")
            }
        }
    }
}

/** A message strip, red when [isError]; with an action button when [actionLabel] is given. */
@Composable
fun Banner(
    message: String,
    isError: Boolean = false,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = if (isError) scheme.errorContainer else scheme.secondaryContainer,
        contentColor = if (isError) scheme.onErrorContainer else scheme.onSecondaryContainer,
    ) {
        Row(Modifier.padding(HaaSpacing.md), verticalAlignment = Alignment.CenterVertically) {
            Text(message, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            if (actionLabel != null && onAction != null) {
                TextButton(onClick = onAction) { Text(actionLabel) }
            }
        }
    }
}

/** A selectable chip. */
@Composable
fun Pill(label: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) }, enabled = enabled)
}

/** Pills laid out in wrapping rows. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PillRow(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs),
    ) { content() }
}

/** A section heading, with an optional [count] after it. */
@Composable
fun SectionLabel(text: String, count: String? = null) {
    Text(
        if (count == null) text else "$text ($count)",
        Modifier.padding(top = HaaSpacing.sm),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** A label with a switch at the end of the row. */
@Composable
fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HaaSpacing.md),
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** A text field taking digits only; the value stays text so the form can judge it. */
@Composable
fun NumberField(label: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = { text -> if (text.all { it.isDigit() }) onValueChange(text) },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = modifier,
    )
}

/** One radio row for each option; [options] pairs a value with its label. */
@Composable
fun <T> ChoiceRows(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Column {
        for ((value, label) in options) {
            Row(
                Modifier.fillMaxWidth().selectable(value == selected, onClick = { onSelect(value) }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = value == selected, onClick = { onSelect(value) })
                Text(label, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** Asks for a name; the confirm button stays off while the name is blank. */
@Composable
fun NameDialog(
    title: String,
    initial: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    var name by remember { mutableStateOf(initial) }
    HaaAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("Nom") })
        },
        confirmButton = {
            TextButton({ onConfirm(name.trim()) }, enabled = name.isNotBlank()) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onDismiss) { Text("Annuler") } },
    )
}

/** A round badge holding a kind's glyph on its container colour. */
@Composable
fun KindBadge(colors: KindColors, glyph: String) {
    Surface(Modifier.size(HaaSizes.badge), shape = RoundedCornerShape(50), color = colors.container,
        contentColor = colors.onContainer) {
        Box(contentAlignment = Alignment.Center) { Text(glyph, style = MaterialTheme.typography.titleMedium) }
    }
}

/** A muted message centred in the space it is given. */
@Composable
fun CenterMessage(text: String, modifier: Modifier = Modifier) {
    Box(modifier.padding(HaaSpacing.lg), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

/** A spinner with its text, centred. */
@Composable
fun LoadingCenter(text: String) {
    Column(
        Modifier.fillMaxWidth().padding(HaaSpacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
    ) {
        CircularProgressIndicator()
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The hint of an empty list. */
@Composable
fun EmptyHint(text: String) = CenterMessage(text, Modifier.fillMaxWidth())

/** The detail pane's placeholder while nothing is open. */
@Composable
fun NoTaskSelected(modifier: Modifier = Modifier) =
    CenterMessage("Choisis une tâche dans la liste, ou crée-en une avec « Nouvelle tâche ».", modifier)

/** Shows whether a task is visible on the tablet. */
@Composable
fun VisibilityGlyph(task: CreatorTask) {
    val visible = task.draft.visible
    val description = if (visible) "Visible sur la tablette" else "Masquée sur la tablette"
    Text(
        if (visible) "👁" else "🙈",
        Modifier.semantics { contentDescription = description },
        style = MaterialTheme.typography.titleMedium,
    )
}
