/*
 * Maps kind keys to color sets and draws the home screen's tiles and status dots. A tile shows a
 * badge, a title and a subtitle inside a card. A locked reason dims the tile, swaps its click for
 * a no-op and replaces the subtitle. tabletColor picks a dot color from a tablet entry, and
 * presence wins over any online state.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import fr.alvoro.core.HaaColors
import fr.alvoro.core.HaaSizes
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.HaaTheme
import fr.alvoro.core.KindColors
import fr.alvoro.creator.HaaCard
import fr.alvoro.creator.KindBadge

// Accueil : hub du poste aidant.

internal val KIND_COLORS: Map<String, KindColors> = mapOf(
    "voice" to HaaColors.Kinds.voice,
    "text" to HaaColors.Kinds.text,
    "tts" to HaaColors.Kinds.tts,
    "actions" to HaaColors.Kinds.actions,
    "media" to HaaColors.Kinds.media,
    "source" to HaaColors.Kinds.source,
    "share" to HaaColors.Kinds.share,
    "send" to HaaColors.Kinds.send,
)

/** Tuile d'accueil : le badge [glyph], le titre et, dessous, le sous-titre.
 *  Si [lockedReason] est fourni, la tuile est grisée, inactive au clic, et
 *  affiche cette raison au lieu du sous-titre. Défaut = null : rendu normal. */
@Composable
private fun HomeTile(
    glyph: String,
    colors: KindColors,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    lockedReason: String? = null,
) {
    // Half opacity marks the locked state, and it applies to the whole card including its content.
    val tileModifier = if (lockedReason != null) modifier.alpha(0.5f) else modifier
    HaaCard(modifier = tileModifier, onClick = if (lockedReason != null) {
        // The no-op lambda is remembered, so the same instance is kept across recompositions while
        // the tile stays locked.
        remember { {} }
    } else {
        onClick
    }) {
        Column(
            modifier = Modifier
                .padding(HaaSpacing.md)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            KindBadge(colors = colors, glyph = glyph)
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
            )
            // With a reason given, the reason replaces the subtitle. For example, lockedReason
            // "hors-ligne" shows that text and hides the subtitle entirely.
            Text(
                text = lockedReason ?: subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Draws a filled circle sized by HaaSizes.statusDot. Clipping comes before background, so the fill
 * is drawn round rather than square.
 */
@Composable
private fun StatusDot(color: Color) {
    Box(
        modifier = Modifier
            .size(HaaSizes.statusDot)
            .clip(CircleShape)
            .background(color),
    )
}

/** Couleur de la pastille tablette : la présence prime ([presence]), puis
 *  allumée ([success]), hors-ligne ([offline]), inconnu ([unknown]). */
@Composable
internal fun tabletColor(tablet: TabletEntry): Color {
    val colors = HaaTheme.colors
    // The order of checks matters: a present tablet gets the presence color even when online is
    // false. Because online is a nullable Boolean, null matches neither explicit test and falls
    // through to unknown.
    return when {
        tablet.present -> colors.presence
        tablet.online == true -> colors.success
        tablet.online == false -> colors.offline
        else -> colors.unknown
    }
}
