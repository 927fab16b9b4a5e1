package fr.alvoro.core

import androidx.compose.ui.unit.dp

/**
 * Échelle d'espacement unique de l'appli (grille de 4 dp). Aucun écran ne garde de padding
 * « brut » : on compose ces valeurs.
 */
object HaaSpacing {
    /** Micro-écarts intra-groupe (entre un en-tête et la carte dessous). */
    val xs = 4.dp

    /** Espacement de base des éléments d'un groupe. */
    val sm = 8.dp

    /** Marge latérale des cartes, gouttière des colonnes. */
    val md = 12.dp

    /** Gabarit vertical des cartes. */
    val lg = 16.dp

    /** Respiration entre groupes de réglages. */
    val xl = 24.dp
}
