/*
 * Turns a MIME type into a media kind, builds a timestamped recording filename and phrases a kind
 * in French with its article, and shows a media's size and day.
 */
package fr.alvoro.creator

import java.text.SimpleDateFormat
import java.time.LocalDate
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

/** Taille d'un média en clair (« 850 Ko », « 12,4 Mo ») ; vide si elle est inconnue. */
fun formatSize(bytes: Long): String = when {
    bytes >= 1_000_000_000 -> "%.1f Go".format(Locale.FRANCE, bytes / 1e9)
    bytes >= 1_000_000 -> "%.1f Mo".format(Locale.FRANCE, bytes / 1e6)
    bytes >= 1_000 -> "${bytes / 1_000} Ko"
    bytes > 0 -> "$bytes o"
    else -> ""
}

/** Jour d'une date ISO (« 05/03 », l'année en plus hors de l'année courante) ; vide si illisible. */
fun shortDate(createdAt: String): String {
    val day = createdAt.take(10)
    return if (runCatching { LocalDate.parse(day) }.isSuccess) DateText.format(day) else ""
}
