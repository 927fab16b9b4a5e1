package fr.alvoro.core

import androidx.compose.ui.graphics.Color

/**
 * Couleurs d'un type de pièce : sa couleur d'accent, et un couple fond/encre pour les puces.
 */
class KindColors(val accent: Color, val container: Color, val onContainer: Color)
