/*
 * Draws one media row: a kind badge, a title with a size and date line, and action buttons. The
 * buttons either call onPick or write into previewState and actionState, which belong to the
 * caller. The caller reacts to a non-null value by showing a preview or by starting the rename or
 * delete flow. Clicking a button only changes that state; no other work happens here.
 */
package fr.alvoro.creator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.KindColors

internal class MediaCenterItemContent(
    private val colors: KindColors,
    private val media: MediaItem,
    private val onPick: ((MediaItem) -> Unit)?,
    private val previewState: MutableState<MediaItem?>,
    private val actionState: MutableState<MediaAction?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier.padding(HaaSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the kind "video" gets the film icon; every other kind, including unknown ones,
            // gets the headphones icon.
            KindBadge(colors = colors, glyph = if (media.kind == "video") "🎬" else "🎧")
            // Weight 1 gives this column the width left over, so long titles wrap or ellipsize
            // instead of pushing the buttons out of the row.
            Column(modifier = Modifier.weight(1f)) {
                // A blank filename falls back to the id, so the title is never empty.
                Text(
                    text = media.filename.ifBlank { media.id },
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Blank parts are dropped before joining, so a missing date gives just the size,
                // with no dangling separator.
                Text(
                    text = listOf(formatSize(media.size), shortDate(media.createdAt))
                        .filter(String::isNotBlank)
                        .joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Preview is available in both modes and only publishes the item to previewState.
            IconButton(onClick = { previewState.value = media }) { Text("👁") }
            // In pick mode the item can only be chosen; otherwise it can be renamed or deleted.
            if (onPick != null) {
                Button(onClick = { onPick(media) }) { Text("＋") }
            } else {
                IconButton(onClick = { actionState.value = MediaAction.Rename(media) }) { Text("✏️") }
                IconButton(onClick = { actionState.value = MediaAction.Delete(media) }) { Text("🗑") }
            }
        }
    }
}
