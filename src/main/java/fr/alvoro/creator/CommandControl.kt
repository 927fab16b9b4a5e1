/*
 * Describes the input a command takes: an on/off value pair, a fixed list, a number with optional
 * bounds and unit, or none.
 */
package fr.alvoro.creator

internal sealed interface CommandControl {
    data class Toggle(val on: String, val off: String) : CommandControl

    data class Choice(val values: List<String>) : CommandControl

    data class Number(val min: Double?, val max: Double?, val unit: String?) : CommandControl

    data object None : CommandControl
}
