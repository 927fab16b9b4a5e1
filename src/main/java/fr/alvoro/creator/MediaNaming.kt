/*
 * Turns a MIME type into a media kind, builds a timestamped recording filename and phrases a kind
 * in French with its article.
 */
package fr.alvoro.creator

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Le genre déduit du mime (null si ce n'est ni une vidéo ni un audio). */
fun mediaKindOfMime(mime: String?): String? = when {
    mime == null -> null
    mime.startsWith("video/") -> "video"
    mime.startsWith("audio/") -> "audio"
    else -> null
}

/** Nom d'un enregistrement : genre, date (à la minute) et extension. */
fun recordingName(kind: String, at: Long, extension: String): String {
    // Formatted in the default time zone with Locale.ROOT, so recordings of one kind started in
    // the same minute share a name.
    val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(Date(at))
    return "$kind-$stamp.$extension"
}

/** Le nom du genre, tel que dit dans une phrase (accord compris). */
fun mediaKindLabel(kind: String): String = if (kind == "audio") "un audio" else "une vidéo"
