/*
 * Result of sending a command, holding only whether it affects detection.
 */
package fr.alvoro.creator

data class CommandSent(val affectsDetection: Boolean)
