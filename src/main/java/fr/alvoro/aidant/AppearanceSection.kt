/*
 * Builds the device-only Appearance page, where the user picks a light/dark/auto display mode and
 * a colour palette from the current ThemeSettings. The page reads the settings from
 * LocalThemeSettings and shows a notice instead when there are none. It lists one button per mode
 * and one preview card per palette. Every pick calls settings.choose, and the new settings
 * recompose the page, so the highlighted entries always match the stored choice.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import fr.alvoro.core.HaaPalette
import fr.alvoro.core.HaaSizes
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.HaaThemeMode
import fr.alvoro.core.LocalThemeSettings
import fr.alvoro.core.ThemeSettings
import fr.alvoro.core.isDark
import fr.alvoro.core.scheme
import fr.alvoro.creator.HaaCard

/**
 * « Apparence » — choix du thème d'affichage : mode clair/sombre/auto et palette.
 *
 * Ne s'applique qu'à l'appareil. Les changements passent par [ThemeSettings] ;
 * la liste suit le choix courant.
 */
@Composable
fun AppearanceSection(onBack: () -> Unit) {
    // A null value means no provider supplies theme settings here, so the page cannot offer a
    // choice.
    val settings = LocalThemeSettings.current
    SectionPage("🎨 Apparence", onBack) {
        if (settings == null) {
            Text("Le choix du thème n'est pas disponible ici.")
            // This label only leaves the SectionPage content lambda, so the page header and back
            // action still render with the notice.
            return@SectionPage
        }
        // This is computed once per composition and shared by all palette cards, so every preview
        // uses the same light/dark result as the app.
        val dark = settings.isDark()

        Text("Affichage", style = MaterialTheme.typography.titleMedium)
        HaaThemeMode.entries.forEach { mode ->
            val pick = remember(settings, mode) { { settings.choose(mode = mode) } }
            // The current mode gets a filled button and the other modes get outlined ones, so
            // exactly one mode stands out.
            if (mode == settings.mode) {
                Button(onClick = pick, modifier = Modifier.fillMaxWidth()) { ModeButtonContent(mode) }
            } else {
                OutlinedButton(onClick = pick, modifier = Modifier.fillMaxWidth()) { OutlinedModeButtonContent(mode) }
            }
        }

        Text(
            "Palette",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = HaaSpacing.sm),
        )
        // One card is shown per palette entry, in declaration order, and the current palette is
        // marked as selected.
        HaaPalette.entries.forEach { palette ->
            val selected = palette == settings.palette
            val pick = remember(settings, palette) { { settings.choose(palette = palette) } }
            PaletteCard(palette, dark, selected, pick)
        }

        Text(
            "Ce réglage ne concerne que cet appareil.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Carte d'une palette : petit aperçu 2 couleurs + nom + ambiance.
 *  Chaque carte affiche **chaque** palette dans le **même** mode clair/sombre que l'appli
 *  (`dark`) — c'est ce mode que [scheme] reçoit, pas l'inverse. */
@Composable
private fun PaletteCard(palette: HaaPalette, dark: Boolean, selected: Boolean, onClick: () -> Unit) {
    // The colours come from the palette being previewed and not from the app's active theme, so
    // each card shows its own palette.
    val colors = palette.scheme(dark)
    HaaCard(Modifier.fillMaxWidth(), selected = selected, onClick = onClick) {
        Row(
            Modifier.padding(HaaSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HaaSpacing.md),
        ) {
            // The clip and the border share one shape, so the outline follows the same 12 dp
            // rounded corners as the fill.
            val tile = RoundedCornerShape(12.dp)
            Box(
                Modifier
                    .size(HaaSizes.touch)
                    .clip(tile)
                    .background(colors.background)
                    .border(HaaSizes.hairline, colors.outline, tile),
                contentAlignment = Alignment.TopStart,
            ) {
                // Un panneau de surface et un point de couleur primaire dans le fond.
                Box(
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .width(24.dp)
                        .height(10.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(colors.surface),
                )
                // The primary colour dot sits in the opposite corner from the surface panel, so
                // all three scheme colours stay visible inside the touch-sized tile.
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(6.dp)
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(colors.primary),
                )
            }
            // The weight gives the text column all the row width left after the fixed-size tile.
            Column(Modifier.weight(1f)) {
                // A selected palette gets a check-mark prefix, for example "✓ " followed by its
                // label. Other palettes show the label alone.
                Text("${if (selected) "✓ " else ""}${palette.label}", style = MaterialTheme.typography.titleMedium)
                Text(
                    palette.hint,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Contenu du bouton du mode choisi : coché, comme la palette choisie. */
@Composable
private fun ModeButtonContent(mode: HaaThemeMode) = Text("✓ ${mode.label}")

/** Contenu du bouton d'un autre mode : son libellé seul. */
@Composable
private fun OutlinedModeButtonContent(mode: HaaThemeMode) = Text(mode.label)
