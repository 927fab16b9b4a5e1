/*
 * Holds a picked item's name, size and optional MIME type.
 */
package fr.alvoro.creator

internal data class Picked(val name: String, val size: Long, val mime: String?)
