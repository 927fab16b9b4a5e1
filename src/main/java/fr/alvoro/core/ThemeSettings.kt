/*
 * Keeps the user's theme mode and palette as Compose state saved through AppPrefs, and applies
 * them to a UI subtree. choose persists to prefs before updating state. HaaThemed resolves dark or
 * light from the mode, sets system bar icon appearance after each successful composition, and
 * provides the settings through LocalThemeSettings to content inside HaaTheme.
 */
package fr.alvoro.core

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * The user's theme mode and palette, persisted in [AppPrefs].
 */
class ThemeSettings(private val prefs: AppPrefs) {
    var mode by mutableStateOf(prefs.themeMode); private set
    var palette by mutableStateOf(prefs.palette); private set

    /**
     * Either argument may be omitted to keep its current value, e.g. choose(palette = p) changes
     * only the palette.
     */
    fun choose(mode: HaaThemeMode = this.mode, palette: HaaPalette = this.palette) {
        prefs.themeMode = mode
        prefs.palette = palette
        this.mode = mode
        this.palette = palette
    }
}

/**
 * The null default means code outside HaaThemed reads no settings.
 */
val LocalThemeSettings = staticCompositionLocalOf<ThemeSettings?> { null }

/** Whether this mode resolves to dark in the current configuration. */
@Composable
fun ThemeSettings.isDark(): Boolean = when (mode) {
    HaaThemeMode.SYSTEM -> isSystemInDarkTheme()
    HaaThemeMode.LIGHT -> false
    HaaThemeMode.DARK -> true
}

/**
 * Renders [content] inside HaaTheme resolved from [settings], and syncs the
 * status/navigation bar icon colors to the theme brightness.
 */
@Composable
fun HaaThemed(settings: ThemeSettings, syncSystemBars: Boolean = true, content: @Composable () -> Unit) {
    val dark = settings.isDark()
    val view = LocalView.current
    if (syncSystemBars && !view.isInEditMode) {
        SideEffect {
            // Does nothing when the view's context is not an Activity, as there is then no window
            // to update.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            val bars = WindowCompat.getInsetsController(window, view)
            bars.isAppearanceLightStatusBars = !dark
            bars.isAppearanceLightNavigationBars = !dark
        }
    }
    CompositionLocalProvider(LocalThemeSettings provides settings) { HaaTheme(dark, settings.palette, content) }
}
