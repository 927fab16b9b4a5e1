/*
 * Converts typed day/month dates, with or without a year, to ISO yyyy-MM-dd strings and back,
 * leaving out the year on display when it is the current one.
 */
package fr.alvoro.creator

import java.time.LocalDate

/**
 * Saisie de date en clair : "09/06" (annee courante) ou "09/06/2026", parsee en ISO pour le stockage,
 * et formatee en clair pour l'affichage.
 */
object DateText {
    /**
     * Day and month take one or two digits, so 9/6/2026 matches as well as 09/06/2026.
     */
    private val full = Regex("""^(\d{1,2})/(\d{1,2})/(\d{4})$""")
    private val short = Regex("""^(\d{1,2})/(\d{1,2})$""")
    private val iso = Regex("""^\d{4}-\d{2}-\d{2}$""")

    /** "09/06" ou "09/06/2026" -> "AAAA-MM-JJ" ; null si illisible. */
    fun parse(text: String, today: LocalDate = LocalDate.now()): String? {
        val t = text.trim()
        // The full pattern is tried first; a short match gets today's year appended, so "9/6"
        // becomes [9, 6, today.year].
        val parts = full.matchEntire(t)?.groupValues?.drop(1)?.map { it.toInt() }
            ?: short.matchEntire(t)?.groupValues?.drop(1)?.map { it.toInt() }?.plus(today.year)
            ?: return null
        val (d, m, y) = parts
        // LocalDate.of rejects impossible dates such as 31/02, which then give null instead of an
        // exception.
        return runCatching { LocalDate.of(y, m, d).toString() }.getOrNull()
    }

    /** Date ISO -> "JJ/MM" (annee courante) ou "JJ/MM/AAAA" sinon. */
    fun format(isoDate: String, today: LocalDate = LocalDate.now()): String {
        // Text that is not in ISO form comes back unchanged.
        if (!iso.matches(isoDate)) return isoDate
        val d = runCatching { LocalDate.parse(isoDate) }.getOrNull() ?: return isoDate
        val day = "%02d/%02d".format(d.dayOfMonth, d.monthValue)
        // A date in today's year shows as 05/03, and one in any other year as 05/03 followed by
        // its year.
        return if (d.year == today.year) day else "$day/${d.year}"
    }

    /** Date complete "JJ/MM/AAAA". */
    fun formatFull(date: LocalDate): String =
        "%02d/%02d/%04d".format(date.dayOfMonth, date.monthValue, date.year)
}
