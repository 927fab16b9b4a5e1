/*
 * Enumerates the two sensor behaviors, TIMED and EVENT.
 */
package fr.alvoro.creator

enum class SensorBehavior { TIMED, EVENT }
