/*
 * Bundles the box's sensor list with its pairing state in one immutable value.
 */
package fr.alvoro.creator

data class BoxSensors(val sensors: List<BoxSensor>, val pairing: BoxPairing)
