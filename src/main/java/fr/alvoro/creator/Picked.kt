/*
 * Holds a picked item's name, size and optional MIME type.
 */
package fr.alvoro.creator

private data class Picked(val name: String, val size: Long, val mime: String?)
