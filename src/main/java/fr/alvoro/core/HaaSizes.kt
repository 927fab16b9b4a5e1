/*
 * Gathers the app's fixed dp sizes as plain Dp values on one object, so screens read them as
 * HaaSizes members instead of writing literals. None of them depend on density, configuration or
 * theme; each is a constant set when the object is initialised.
 */
package fr.alvoro.core

import androidx.compose.ui.unit.dp

/**
 * Tailles de HAA, définies en un seul endroit : aucun écran n'invente ni ne redéfinit une taille.
 */
object HaaSizes {
    /** Cible de toucher minimale (48 dp). */
    val touch = 48.dp

    /** Hauteur d'un chip. */
    val chip = 36.dp

    /** Badges priorité / fréquence. */
    val badge = 40.dp

    /** Épaisseur de la barre latérale sémantique d'un élément de liste. */
    val stripe = 6.dp

    /** Filet fin de 1 dp (séparateur, bordure de carte). */
    val hairline = 1.dp

    /** Contour de l'option choisie d'un groupe radio. */
    val selectedBorder = 2.dp

    /** Élévation d'une carte de liste. */
    val elevation = 1.dp

    /** Pastille du numéro d'étape d'un flux. */
    val stepDot = 28.dp

    /** Bouton +/− d'un sélecteur de valeur. */
    val stepperValue = 40.dp

    /** Filets de liaison entre les blocs groupés d'un flux numéroté. */
    val flowLine = 3.dp

    /** Largeur du rail latéral. */
    val railWidth = 360.dp

    /** Au-delà, la page se place au centre au lieu de s'étirer. */
    val wideBreakpoint = 840.dp

    /** Colonne de lecture des pages sobres (Réglages). */
    val contentMax = 640.dp

    /** Marge basse des listes pour que le FAB ne recouvre pas le dernier élément. */
    val fabClearance = 96.dp

    /** Taille du repère « aujourd'hui » (point / anneau) sous une date. */
    val dateDot = 5.dp

    /** Largeur d'une colonne de jour de la grille d'une semaine. */
    val weekColumn = 150.dp

    /** Hauteur d'un cadre de prévisualisation média. */
    val previewHeight = 240.dp

    /** Bouton-icône d'une action d'en-tête ou de barre d'outils. */
    val iconButton = 40.dp

    /** Diamètre d'une pastille d'état. */
    val statusDot = 14.dp

    /** Diamètre de l'avatar de l'appel. */
    val avatar = 96.dp

    /** Boutons ronds de commande d'appel. */
    val roundButton = 64.dp

    /** Incrustation selfie de l'appel (portrait / paysage). */
    val selfViewWidth = 100.dp
    /**
     * The portrait self-view is 100 dp wide by 140 dp high, so together with selfViewWidth it
     * forms a box taller than it is wide.
     */
    val selfViewHeight = 140.dp
    /**
     * The landscape pair swaps the portrait values to 140 by 100 dp, so the self-view keeps its
     * area and turns with the screen. Changing one pair without the other breaks that symmetry.
     */
    val selfViewLandscapeWidth = 140.dp
    val selfViewLandscapeHeight = 100.dp

    /** Boutons ronds secondaires du mode paysage téléphone (micro, haut-parleur). */
    val callActionButton = 48.dp
}
