/*
 * Converts raw box journal entries into readable, dated lines and supplies the day helpers used to
 * browse them. toLines passes each entry through toLine with a map from task id to title, drops
 * entries that give null, and sorts the rest newest first. journalDays lists the days to show,
 * starting from today. dayRange gives each day's millisecond bounds, and dayLabel and timeLabel
 * format headings and times.
 */
package fr.alvoro.aidant

import fr.alvoro.creator.BoxJournalEntry
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/** Jusqu'où le journal va dans le passé, en jours. */
internal const val JOURNAL_DAYS = 14

/** Types d'événements du boîtier affichés dans le journal. */
internal val JOURNAL_KINDS = listOf("answered", "resolved", "run_missed", "escalation_sent", "escalation_failed")

/** Libellé de la manière dont la réponse a été donnée. */
internal fun answerSourceLabel(source: String?): String = when (source) {
    "button" -> "sur la tablette"
    "ai" -> "à la voix"
    "auto" -> "automatiquement"
    else -> ""
}

/**
 * Null and blank parts are dropped before joining, so join(null, "") gives an empty string with no
 * stray separators.
 */
private fun join(vararg parts: String?): String = parts.filterNotNull().filter { it.isNotBlank() }.joinToString(" · ")

/** Ligne lisible d'un souvenir brut du boîtier, ou null s'il ne correspond à rien de visible. */
internal fun BoxJournalEntry.toLine(titles: Map<String, String>): JournalLine? {
    // A task id missing from titles gets the deleted-task label. An entry with no task id leaves
    // task null, which join skips and orEmpty turns into an empty detail.
    val task = taskId?.let { titles[it] ?: "Tâche supprimée" }
    return when (kind) {
        "answered" -> {
            val source = answerSourceLabel(data?.optString("source"))
            // For a JSON null, org.json's optString returns the text "null", so that text is
            // treated as missing.
            val text = data?.optString("text")?.takeIf { it.isNotBlank() && it != "null" }
            // Any value other than yes or no, including missing data, falls through to the
            // not-understood line.
            when (data?.optString("value")) {
                "yes" -> JournalLine(id, at, "✅", "A répondu OUI", join(task, source, text?.let { "« $it »" }))
                "no" -> JournalLine(id, at, "❌", "A répondu NON", join(task, source, text?.let { "« $it »" }))
                else -> JournalLine(id, at, "❔", "Réponse non comprise", join(task, source, text?.let { "« $it »" }))
            }
        }
        "escalation_sent" -> JournalLine(id, at, "🔔", "Aidants prévenus", task.orEmpty())
        "escalation_failed" -> JournalLine(id, at, "⚠️", "Aucun aidant joignable", task.orEmpty())
        "run_missed" -> JournalLine(id, at, "⚠️", "Rappel manqué", join(task, "le boîtier n'était pas disponible à l'heure prévue"))
        // Un "resolved" n'est visible que si personne n'a répondu.
        "resolved" -> data?.takeIf { it.optString("outcome") == "none" }?.let {
            JournalLine(id, at, "⏰", "Pas de réponse", task.orEmpty())
        }
        else -> null
    }
}

/** Du plus récent au plus ancien : la lecture naturelle d'un journal. */
internal fun List<BoxJournalEntry>.toLines(titles: Map<String, String>): List<JournalLine> =
    mapNotNull { it.toLine(titles) }.sortedByDescending { it.at }

/** Bornes [from, to) de la journée, en millisecondes. */
internal fun dayRange(day: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Pair<Long, Long> {
    // Both bounds come from the start of the day in the zone, so a day with a clock change spans
    // 23 or 25 hours rather than a fixed 24.
    val from = day.atStartOfDay(zone).toInstant().toEpochMilli()
    val to = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    return from to to
}

/** Les derniers `count` jours, aujourd'hui compris, le plus récent en premier. */
internal fun journalDays(today: LocalDate, count: Int = JOURNAL_DAYS): List<LocalDate> =
    List(count) { today.minusDays(it.toLong()) }

/** Libellé d'une journée : « Aujourd'hui », « Hier », sinon « ven. 24/07 ». */
internal fun dayLabel(day: LocalDate, today: LocalDate): String = when (day) {
    // Days are compared by date equality. Any other day, including a future one, gets the short
    // French weekday plus dd/MM.
    today -> "Aujourd'hui"
    today.minusDays(1) -> "Hier"
    else -> "${day.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.FRANCE)} ${day.format(DateTimeFormatter.ofPattern("dd/MM"))}"
}

/**
 * Formats the instant as 24-hour time in the zone, for example 14:05.
 */
internal fun timeLabel(at: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    Instant.ofEpochMilli(at).atZone(zone).format(DateTimeFormatter.ofPattern("HH:mm"))
