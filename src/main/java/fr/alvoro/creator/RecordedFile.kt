/*
 * A file ready to go to the box: its upload name, size, MIME type and a factory that opens a fresh
 * stream for each attempt.
 */
package fr.alvoro.creator

import java.io.InputStream

/** Fichier à envoyer au boîtier. */
internal data class RecordedFile(
    val name: String,
    val size: Long,
    val mime: String,
    val open: () -> InputStream,
)
