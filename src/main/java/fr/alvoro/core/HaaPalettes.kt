/*
 * Holds the light and dark colour seeds for every theme except Classique and turns a seed into a
 * Material 3 ColorScheme. HaaPalette.seed picks a private seed by palette and mode. toScheme then
 * wraps each Long role in a Color and passes it to darkColorScheme or lightColorScheme, adding
 * fixed error colours. toScheme does not know which mode a seed was written for, so it uses the
 * dark flag it is given as is.
 */
package fr.alvoro.core

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Les 13 rôles de couleur d'une palette, en `Long` ARGB : un littéral `0xFF…` dépasse la plage
 * d'un `Int`.
 */
class PaletteSeed(
    val primary: Long,
    val onPrimary: Long,
    val container: Long,
    val onContainer: Long,
    val secondary: Long,
    val background: Long,
    val onBackground: Long,
    val surface: Long,
    val onSurface: Long,
    val surfaceVariant: Long,
    val onSurfaceVariant: Long,
    val outline: Long,
    val outlineVariant: Long,
)

/**
 * Mappe un [PaletteSeed] vers un `ColorScheme` M3 concret. Seuls les rôles de la palette et
 * les couleurs d'erreur sont fixés ; les autres rôles gardent les défauts Material 3.
 * `secondaryContainer`/`onSecondaryContainer` reprennent `container`/`onContainer`.
 */
fun PaletteSeed.toScheme(dark: Boolean): ColorScheme {
    /**
     * Compose reads each Long as a 32-bit ARGB value, and every literal starts with FF (full
     * alpha), so every role is opaque. Converting once up front lets both branches share the same
     * Color values.
     */
    val primaryColor = Color(primary)
    val onPrimaryColor = Color(onPrimary)
    val containerColor = Color(container)
    val onContainerColor = Color(onContainer)
    val secondaryColor = Color(secondary)
    val backgroundColor = Color(background)
    val onBackgroundColor = Color(onBackground)
    val surfaceColor = Color(surface)
    val onSurfaceColor = Color(onSurface)
    val surfaceVariantColor = Color(surfaceVariant)
    val onSurfaceVariantColor = Color(onSurfaceVariant)
    val outlineColor = Color(outline)
    val outlineVariantColor = Color(outlineVariant)
    /**
     * Both branches map the seed roles the same way. They differ only in the fixed error colours
     * and in the Material 3 defaults kept for roles not set here, such as tertiary.
     */
    return if (dark) {
        // The error colours are hard-coded, not taken from the seed, so every palette shows the
        // same error colours in dark mode.
        darkColorScheme(
            primary = primaryColor,
            onPrimary = onPrimaryColor,
            primaryContainer = containerColor,
            onPrimaryContainer = onContainerColor,
            secondary = secondaryColor,
            secondaryContainer = containerColor,
            onSecondaryContainer = onContainerColor,
            background = backgroundColor,
            onBackground = onBackgroundColor,
            surface = surfaceColor,
            onSurface = onSurfaceColor,
            surfaceVariant = surfaceVariantColor,
            onSurfaceVariant = onSurfaceVariantColor,
            error = Color(0xFFFF8A80),
            onError = Color(0xFF3B0000),
            errorContainer = Color(0xFF4A1B18),
            onErrorContainer = Color(0xFFFFDAD6),
            outline = outlineColor,
            outlineVariant = outlineVariantColor,
        )
    } else {
        // Light mode likewise uses one shared set of error colours, whatever palette is chosen.
        lightColorScheme(
            primary = primaryColor,
            onPrimary = onPrimaryColor,
            primaryContainer = containerColor,
            onPrimaryContainer = onContainerColor,
            secondary = secondaryColor,
            secondaryContainer = containerColor,
            onSecondaryContainer = onContainerColor,
            background = backgroundColor,
            onBackground = onBackgroundColor,
            surface = surfaceColor,
            onSurface = onSurfaceColor,
            surfaceVariant = surfaceVariantColor,
            onSurfaceVariant = onSurfaceVariantColor,
            error = Color(0xFFC62828),
            onError = Color(0xFFFFFFFF),
            errorContainer = Color(0xFFFDE7E7),
            onErrorContainer = Color(0xFF8C1D18),
            outline = outlineColor,
            outlineVariant = outlineVariantColor,
        )
    }
}

// Palettes des thèmes autres que Classique, en clair puis sombre.

// Ardoise : gris bleuté, accent ambre.
private val ArdoiseLight = PaletteSeed(
    primary = 0xFF37474F, onPrimary = 0xFFFFFFFF, container = 0xFFDDE4E9,
    onContainer = 0xFF1F2A30, secondary = 0xFF9A4A00, background = 0xFFEEF1F4,
    onBackground = 0xFF1C252B, surface = 0xFFFFFFFF, onSurface = 0xFF1C252B,
    surfaceVariant = 0xFFE1E6EA, onSurfaceVariant = 0xFF55626D, outline = 0xFFB3BDC5,
    outlineVariant = 0xFFD3DADF,
)
/**
 * Dark seeds are written out in full rather than derived from the light ones, so changing one mode
 * of a palette leaves the other untouched.
 */
private val ArdoiseDark = PaletteSeed(
    primary = 0xFFFFB74D, onPrimary = 0xFF2B1A00, container = 0xFF4A3515,
    onContainer = 0xFFFFE0B2, secondary = 0xFFFFCC80, background = 0xFF161C21,
    onBackground = 0xFFE6EBEF, surface = 0xFF1F272E, onSurface = 0xFFE6EBEF,
    surfaceVariant = 0xFF2B353E, onSurfaceVariant = 0xFFA3B0BB, outline = 0xFF55636F,
    outlineVariant = 0xFF33404A,
)
// Forêt : vert profond, accent laiton.
private val ForetLight = PaletteSeed(
    primary = 0xFF2E6B4F, onPrimary = 0xFFFFFFFF, container = 0xFFDCEBDD,
    onContainer = 0xFF17402D, secondary = 0xFF7A5A10, background = 0xFFF1F5EF,
    onBackground = 0xFF18241D, surface = 0xFFFFFFFF, onSurface = 0xFF18241D,
    surfaceVariant = 0xFFE0E8DE, onSurfaceVariant = 0xFF55655A, outline = 0xFFB5C2B7,
    outlineVariant = 0xFFD3DDD4,
)
/**
 * PaletteSeed has no default values, so every seed lists all 13 roles. Adding a role means filling
 * it in for each of the eight seeds.
 */
private val ForetDark = PaletteSeed(
    primary = 0xFF7BC8A0, onPrimary = 0xFF0B2A1B, container = 0xFF1F4A36,
    onContainer = 0xFFCDEBDA, secondary = 0xFFE0C068, background = 0xFF0F1713,
    onBackground = 0xFFE3EDE7, surface = 0xFF17211C, onSurface = 0xFFE3EDE7,
    surfaceVariant = 0xFF22302A, onSurfaceVariant = 0xFF9FB3A7, outline = 0xFF4E6257,
    outlineVariant = 0xFF2C3C34,
)
// Sable : tons chauds, terracotta.
private val SableLight = PaletteSeed(
    primary = 0xFFB5532E, onPrimary = 0xFFFFFFFF, container = 0xFFF6DFD3,
    onContainer = 0xFF6E2C12, secondary = 0xFF7A5C45, background = 0xFFF7F2EC,
    onBackground = 0xFF2E221B, surface = 0xFFFFFDF9, onSurface = 0xFF2E221B,
    surfaceVariant = 0xFFEBE3DA, onSurfaceVariant = 0xFF6E5E52, outline = 0xFFC9BCAF,
    outlineVariant = 0xFFE2D8CE,
)
/**
 * onSurface equals onBackground here and in every other seed, so text has the same colour on
 * background and on surface.
 */
private val SableDark = PaletteSeed(
    primary = 0xFFF09A74, onPrimary = 0xFF3A1505, container = 0xFF5A2C18,
    onContainer = 0xFFFFDCCD, secondary = 0xFFD9B99B, background = 0xFF1A1512,
    onBackground = 0xFFF0E6DD, surface = 0xFF241D18, onSurface = 0xFFF0E6DD,
    surfaceVariant = 0xFF30261F, onSurfaceVariant = 0xFFB5A294, outline = 0xFF6B5A4C,
    outlineVariant = 0xFF3C3027,
)
// Minuit : noir profond, violet.
private val MinuitLight = PaletteSeed(
    primary = 0xFF4B3FB5, onPrimary = 0xFFFFFFFF, container = 0xFFE4E0FA,
    onContainer = 0xFF2A2078, secondary = 0xFF3D3390, background = 0xFFF3F2F9,
    onBackground = 0xFF1A1A2B, surface = 0xFFFFFFFF, onSurface = 0xFF1A1A2B,
    surfaceVariant = 0xFFE6E4F2, onSurfaceVariant = 0xFF5C5A78, outline = 0xFFBDBBD3,
    outlineVariant = 0xFFDAD8E8,
)
/**
 * These seeds are private to this file and read only by seed, so HaaPalette.seed is the only way
 * to reach them.
 */
private val MinuitDark = PaletteSeed(
    primary = 0xFFA99BFF, onPrimary = 0xFF1B1250, container = 0xFF2D2470,
    onContainer = 0xFFE2DDFF, secondary = 0xFFC9BFFF, background = 0xFF08080E,
    onBackground = 0xFFE8E6F5, surface = 0xFF12121B, onSurface = 0xFFE8E6F5,
    surfaceVariant = 0xFF1C1C28, onSurfaceVariant = 0xFFA19EC0, outline = 0xFF4A4866,
    outlineVariant = 0xFF272638,
)

/** Le jeu de rôles d'une palette pour le mode clair ([dark] = false) ou sombre ; null pour Classique. */
fun HaaPalette.seed(dark: Boolean): PaletteSeed? = when (this) {
    // A null result leaves Classique's scheme to the caller, because toScheme can only be called
    // on a non-null seed.
    HaaPalette.CLASSIQUE -> null // Classique n'a pas de jeu propre ici.
    // The when is exhaustive over the enum, so a new HaaPalette entry fails to compile until it
    // gets a branch here. For example, ARDOISE.seed(true) returns ArdoiseDark, and its
    // toScheme(true) goes through darkColorScheme.
    HaaPalette.ARDOISE -> if (dark) ArdoiseDark else ArdoiseLight
    HaaPalette.FORET -> if (dark) ForetDark else ForetLight
    HaaPalette.SABLE -> if (dark) SableDark else SableLight
    HaaPalette.MINUIT -> if (dark) MinuitDark else MinuitLight
}
