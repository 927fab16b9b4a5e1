/*
 * Holds the event sheet's editable state as plain text and flags, and converts it both ways with
 * EventDraft. of() fills a sheet from a stored CreatorEvent, and toDraft() checks the fields and
 * builds the draft. toDraft() throws IllegalArgumentException with a French message meant for the
 * user as soon as one field is bad. Dates move between ISO text and the project's display format
 * through DateText.
 */
package fr.alvoro.creator

import java.time.LocalDate

/** Ce que la fiche montre, et ce qu'on corrige avant l'envoi. Pur Kotlin. */
data class EventForm(
    val title: String = "",
    val note: String = "",
    /** Vrai : l'événement se répète sur les jours choisis. Faux : une seule fois. */
    val recurring: Boolean = false,
    val days: Set<Int> = emptySet(),
    /** Pour un événement ponctuel : la date, au format du projet. Vide sinon. */
    val date: String = "",
    val time: String = "09:00",
    val endTime: String = "",
    val reminderOn: Boolean = false,
    /** En minutes, sous forme de texte : c'est ce que l'écran saisit. */
    val reminder: String = "30",
    val visible: Boolean = true,
    val enabled: Boolean = true,
    val from: String? = null,
    val until: String? = null,
    /**
     * Les dates sautées d'un événement répété ; elles ne sont gardées que
     * pour un événement répété.
     */
    val skippedDates: List<String> = emptyList(),
) {
    /**
     * The checks run in a fixed order (title, start time, end time, schedule, reminder), so only
     * the first failure is reported.
     */
    fun toDraft(): EventDraft {
        val cleanTitle = title.trim()
        require(cleanTitle.isNotEmpty()) { "Donne un titre à l'événement." }
        val start = time.trim()
        require(isTime(start)) { "L'heure de début est invalide. Exemple : 14:30." }
        val end = endTime.trim().takeIf { it.isNotEmpty() }
        if (end != null) {
            require(isTime(end)) { "L'heure de fin est invalide. Exemple : 16:00." }
            // String comparison orders the times correctly because isTime only accepts two-digit
            // 24-hour text: "16:00" > "09:00" passes, while an end equal to the start fails.
            require(end > start) { "L'heure de fin doit être après l'heure de début." }
        }

        val schedule = if (recurring) {
            require(days.isNotEmpty()) { "Choisis au moins un jour." }
            Schedule.Daily(days, start, from, until)
        } else {
            // A null from DateText.parse becomes the error, and its example shows today's date in
            // the display format.
            val iso = DateText.parse(date)
                ?: throw IllegalArgumentException(
                    "Date invalide. Exemple : ${DateText.formatFull(LocalDate.now())}.",
                )
            Schedule.Once(iso, start)
        }

        val reminderMinutes = if (reminderOn) {
            // With the reminder switched on, empty text makes parseReminder return null, which is
            // turned into an error here, while non-numeric or out-of-range text already throws
            // inside parseReminder.
            parseReminder(reminder)
                ?: throw IllegalArgumentException("Indique le rappel en minutes (1 à 1440).")
        } else {
            null
        }

        // Skipped dates are kept only for a repeating event, so a one-time draft always carries an
        // empty list.
        return EventDraft(
            title = cleanTitle,
            note = note.trim().ifEmpty { null },
            schedule = schedule,
            endTime = end,
            reminderMinutes = reminderMinutes,
            visible = visible,
            enabled = enabled,
            skippedDates = if (recurring) skippedDates else emptyList(),
        )
    }

    companion object {
        /** Une fiche vide pour le jour donné, la date au format du projet. */
        fun forDay(day: LocalDate): EventForm = EventForm(date = DateText.formatFull(day))

        /**
         * Reverses toDraft: a one-time ISO date that LocalDate.parse rejects leaves the date field
         * empty instead of failing, and a missing reminder shows "30" with the switch off.
         */
        fun of(event: CreatorEvent): EventForm {
            val draft = event.draft
            val schedule = draft.schedule
            val daily = schedule as? Schedule.Daily
            val once = schedule as? Schedule.Once
            return EventForm(
                title = draft.title,
                note = draft.note ?: "",
                recurring = schedule is Schedule.Daily,
                days = daily?.days ?: emptySet(),
                date = once?.date
                    ?.let { raw -> runCatching { DateText.formatFull(LocalDate.parse(raw)) }.getOrNull() }
                    .orEmpty(),
                time = schedule.time,
                endTime = draft.endTime ?: "",
                reminderOn = draft.reminderMinutes != null,
                reminder = draft.reminderMinutes?.toString() ?: "30",
                visible = draft.visible,
                enabled = draft.enabled,
                from = daily?.from,
                until = daily?.until,
                skippedDates = draft.skippedDates,
            )
        }

        /**
         * Accepts 00:00 through 23:59 with a two-digit hour and ignores surrounding spaces, so
         * "9:00" and "24:00" are rejected.
         */
        internal fun isTime(text: String): Boolean = Regex("^([01]\\d|2[0-3]):[0-5]\\d$").matches(text.trim())
    }
}
