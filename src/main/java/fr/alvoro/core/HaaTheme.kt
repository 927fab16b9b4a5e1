/*
 * Exposes HaaColors through a composable getter that reads LocalHaaColors, so it can be called
 * only from composable code.
 */
package fr.alvoro.core

import androidx.compose.runtime.Composable

/**
 * Les couleurs sémantiques de HAA : `HaaTheme.colors.task...`.
 * L'autre moitié du système, l'identité Material 3, passe par MaterialTheme.
 */
object HaaTheme {
    val colors: HaaColors
        @Composable get() = LocalHaaColors.current
}
