package fr.alvoro.core

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Les couleurs sémantiques de HAA : ce que l'identité Material 3 ne porte pas. */
@Immutable
class HaaColors(
    /** Les trois genres de flux. */
    val task: KindColors,
    val question: KindColors,
    val audio: KindColors,
    /** Couleurs vidéo. */
    val video: KindColors,
    /** Badge « N sous-tâche(s) » : info, pas action. */
    val sub: KindColors,
    /** Succès local : coche d'un champ enregistré. */
    val success: Color,
    /** File d'attente, hors-ligne, en cours d'envoi. */
    val offline: Color,
    /** Présence « actif ». */
    val presence: Color,
    /** Aucune conviction (non renseigné, traitement neutre). */
    val unknown: Color,
    /** Fond du mode kiosque. */
    val kioskBackground: Color,
    val kioskYes: Color,
    val kioskNo: Color,
    /** Texte à plein contraste sur les boutons kiosque. */
    val kioskText: Color,
)
