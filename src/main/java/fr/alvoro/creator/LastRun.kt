/*
 * Immutable record of one run: at, outcome and source values.
 */
package fr.alvoro.creator

data class LastRun(val at: Long, val outcome: String, val source: String)
