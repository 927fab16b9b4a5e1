/*
 * Models an upload to the box as one sealed state: Idle, Sending with byte counts, Done or Failed.
 * Sending and Done are turned into the French messages shown on screen. Sending recomputes its
 * fraction, percent and processing flag from sent and total on every read.
 */
package fr.alvoro.creator

import kotlin.ranges.coerceIn

/**
 * État d'un envoi vers le boîtier. Quand tous les octets sont partis, le boîtier
 * travaille encore seul sur le fichier, et on le dit.
 */
sealed interface UploadState {
    data object Idle : UploadState
    data class Sending(val sent: Long, val total: Long) : UploadState {
        /** Fraction 0..1 pour une barre, ou null si le total est inconnu. */
        val fraction: Float?
            get() = if (total > 0) (sent.toFloat() / total).coerceIn(0f, 1f) else null

        /**
         * Truncates rather than rounds: 999 sent of 1000 gives fraction 0.999 and percent 99, so
         * 100 % appears only once every byte is sent.
         */
        val percent: Int?
            get() = fraction?.let { (it * 100).toInt() }

        /** Vrai quand tous les octets sont là et que le boîtier prépare le fichier. */
        val processing: Boolean
            get() = total > 0 && sent >= total
    }
    data class Done(val kind: String, val filename: String) : UploadState
    data class Failed(val message: String) : UploadState
}

/** Le message affiché pendant l'envoi. */
fun UploadState.Sending.message(): String = if (processing) {
    "Le boîtier prépare le fichier, ne quitte pas l'écran"
} else {
    "Envoi en cours, ne quitte pas l'écran" + (percent?.let { " ($it %)" } ?: "")
}

fun UploadState.Done.message(): String = when (kind) {
    "video" -> "Vidéo bien reçue par le boîtier"
    "audio" -> "Son bien reçu par le boîtier"
    else -> "Fichier bien reçu par le boîtier"
}
