/*
 * Describes the input a command takes: an on/off value pair, a fixed list, a number with optional
 * bounds and unit, or none.
 */
package fr.alvoro.creator

/** Type de contrôle de la console, dérivé des métadonnées exposées. */
sealed interface CommandControl {
    /** Interrupteur à deux positions. */
    data class Toggle(val on: String, val off: String) : CommandControl

    /** Choix parmi les valeurs exposées. */
    data class Choice(val values: List<String>) : CommandControl

    /** Saisie numérique encadrée par les bornes exposées. */
    data class Number(val min: Double?, val max: Double?, val unit: String?) : CommandControl

    /** Propriété réglable sans contrôle adapté. */
    data object None : CommandControl
}
