/*
 * Exposes HaaColors through a composable getter that reads LocalHaaColors, so it can be called
 * only from composable code.
 */
package fr.alvoro.core

import androidx.compose.runtime.Composable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Les couleurs sémantiques de HAA : `HaaTheme.colors.task...`.
 * L'autre moitié du système, l'identité Material 3, passe par MaterialTheme.
 */
object HaaTheme {
    val colors: HaaColors
        @Composable get() = LocalHaaColors.current
}

/*
 * Builds the app's visual theme from two independent sources: a light or dark set of app-specific
 * HaaColors, published through LocalHaaColors, and a Material ColorScheme taken from the chosen
 * HaaPalette. HaaTheme picks both from its darkTheme flag. It installs the composition local first
 * and MaterialTheme inside it, with the shared typography and shapes, so content can read either.
 * A palette's scheme comes from its seed when one exists, and otherwise from the fixed light or
 * dark scheme defined here.
 */
/**
 * App-specific colors for the light theme, passed by position, so their order must match the
 * HaaColors constructor: five KindColors sets first, then eight single colors.
 */
private val LightHaaColors = HaaColors(
    KindColors(Color(0xFF4CAF50), Color(0xFFE3F4E4), Color(0xFF2E7D32)),
    KindColors(Color(0xFF2196F3), Color(0xFFDCECFB), Color(0xFF1565C0)),
    KindColors(Color(0xFFFF9800), Color(0xFFFFF0D9), Color(0xFF8A4F00)),
    KindColors(Color(0xFFE91E63), Color(0xFFFDE0EA), Color(0xFFB0134A)),
    KindColors(Color(0xFF9C27B0), Color(0xFFF1E1F4), Color(0xFF7B1FA2)),
    Color(0xFF2E7D32),
    Color(0xFFC62828),
    Color(0xFF1976D2),
    Color(0xFFEF6C00),
    Color(0xFF000000),
    Color(0xFF2E7D32),
    Color(0xFFC62828),
    Color.White,
)

/**
 * Dark counterpart of LightHaaColors, in the same order. Its last four single colors are the same
 * values as in the light set, so those colors do not change with the theme.
 */
private val DarkHaaColors = HaaColors(
    KindColors(Color(0xFF66BB6A), Color(0xFF1E3A22), Color(0xFFA5D6A7)),
    KindColors(Color(0xFF42A5F5), Color(0xFF14304D), Color(0xFF90CAF9)),
    KindColors(Color(0xFFFFA726), Color(0xFF4A3000), Color(0xFFFFCC80)),
    KindColors(Color(0xFFEC407A), Color(0xFF4D1226), Color(0xFFF48FB1)),
    KindColors(Color(0xFFBA68C8), Color(0xFF36173D), Color(0xFFE1BEE7)),
    Color(0xFF81C784),
    Color(0xFFEF9A9A),
    Color(0xFF6FB1FF),
    Color(0xFFFFB74D),
    Color(0xFF000000),
    Color(0xFF2E7D32),
    Color(0xFFC62828),
    Color.White,
)

// Secours statique : ces schémas ne servent que si la palette ne fournit pas
// son propre schéma (voir HaaPalette.scheme).
private val LightScheme: ColorScheme = lightColorScheme(
    primary = Color(0xFF1976D2),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE3F0FC),
    onPrimaryContainer = Color(0xFF115293),
    secondary = Color(0xFF115293),
    surface = Color.White,
    onSurface = Color(0xFF1F2933),
    surfaceVariant = Color(0xFFE7ECF1),
    onSurfaceVariant = Color(0xFF5D6B7A),
    outline = Color(0xFFB8C2CC),
    outlineVariant = Color(0xFFD5DBE1),
    error = Color(0xFFC62828),
    onError = Color.White,
    errorContainer = Color(0xFFFDE7E7),
    onErrorContainer = Color(0xFF8C1D18),
    background = Color(0xFFF4F6F8),
    onBackground = Color(0xFF1F2933),
)

/**
 * Dark fallback paired with LightScheme; any color not listed keeps the darkColorScheme default.
 */
private val DarkScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFF6FB1FF),
    onPrimary = Color(0xFF0B1A2B),
    primaryContainer = Color(0xFF123B63),
    onPrimaryContainer = Color(0xFFCFE4FF),
    secondary = Color(0xFFCFE4FF),
    surface = Color(0xFF1A222B),
    onSurface = Color(0xFFE8EDF2),
    surfaceVariant = Color(0xFF26313C),
    onSurfaceVariant = Color(0xFF9AA8B6),
    outline = Color(0xFF51606F),
    outlineVariant = Color(0xFF2A3540),
    error = Color(0xFFFF8A80),
    onError = Color(0xFF3B0000),
    errorContainer = Color(0xFF4A1B18),
    onErrorContainer = Color(0xFFFFDAD6),
    background = Color(0xFF12171D),
    onBackground = Color(0xFFE8EDF2),
)

/**
 * Only the styles listed here are overridden; every other Typography slot keeps its Material
 * default.
 */
private val HaaTypography = Typography(
    headlineSmall = TextStyle(
        fontSize = 22.sp,
        lineHeight = 28.sp,
        fontWeight = FontWeight.SemiBold,
    ),
    titleLarge = TextStyle(
        fontSize = 20.sp,
        lineHeight = 26.sp,
        fontWeight = FontWeight.SemiBold,
    ),
    titleMedium = TextStyle(
        fontSize = 16.sp,
        lineHeight = 22.sp,
        fontWeight = FontWeight.SemiBold,
    ),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
    labelLarge = TextStyle(
        fontSize = 14.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.Medium,
    ),
    labelMedium = TextStyle(
        fontSize = 12.sp,
        lineHeight = 16.sp,
        fontWeight = FontWeight.Medium,
    ),
    labelSmall = TextStyle(
        fontSize = 11.sp,
        lineHeight = 14.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp,
    ),
)

/**
 * Corner radii grow from 8 dp to 24 dp; extraSmall is not set and keeps its Material default.
 */
private val HaaShapes = Shapes(
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/**
 * Defaults to the light colors, so a composable that reads it outside HaaTheme still gets a value.
 * Because it is static, providing a new value recomposes the whole provided subtree rather than
 * only the readers.
 */
internal val LocalHaaColors: ProvidableCompositionLocal<HaaColors> = staticCompositionLocalOf { LightHaaColors }

/**
 * Schéma Material de la palette : celui issu de sa graine s'il existe, sinon
 * le schéma statique clair ou sombre.
 */
fun HaaPalette.scheme(dark: Boolean): ColorScheme =
    seed(dark)?.toScheme(dark) ?: if (dark) DarkScheme else LightScheme

/** Thème HAA, clair/sombre : couleurs propres à l'app et thème Material de la palette. */
@Composable
fun HaaTheme(
    darkTheme: Boolean = false,
    palette: HaaPalette = HaaPalette.CLASSIQUE,
    content: @Composable () -> Unit,
) {
    // App colors depend only on darkTheme; the palette affects the Material scheme alone.
    val colors = if (darkTheme) DarkHaaColors else LightHaaColors
    // The local is provided outside MaterialTheme so that both are visible to content.
    CompositionLocalProvider(LocalHaaColors provides colors) {
        // palette.scheme is not remembered, so it is recomputed each time HaaTheme recomposes.
        MaterialTheme(
            colorScheme = palette.scheme(darkTheme),
            typography = HaaTypography,
            shapes = HaaShapes,
            content = content,
        )
    }
}
