/*
 * Turns a reminder delay in minutes into display text, and parses typed text back into minutes
 * within 1 to 1440.
 */
package fr.alvoro.creator

/** « 15 min avant », « 2 h avant », « 2 h 30 avant »… */
fun reminderText(minutes: Int?): String {
    if (minutes == null) return "aucun rappel"
    if (minutes < 60) return "$minutes min avant"
    val hours = minutes / 60
    // 150 minutes gives hours 2 and rest 30, so "2 h 30 avant", while 120 gives "2 h avant".
    val rest = minutes % 60
    return if (rest == 0) "$hours h avant" else "$hours h $rest avant"
}

/**
 * Transforme ce qui est tapé en minutes, ou null si le texte est vide.
 * Tout ce qui n'est pas entre 1 et 1440 est une erreur.
 */
fun parseReminder(text: String): Int? {
    val value = text.trim()
    if (value.isEmpty()) return null
    // "abc" or "1.5" throws here, and 0 or 1441 fail the range check below.
    val minutes = value.toIntOrNull()
        ?: throw IllegalArgumentException("Le rappel est un nombre de minutes.")
    require(minutes in 1..1440) { "Le rappel va de 1 minute à 24 heures (1440)." }
    return minutes
}
