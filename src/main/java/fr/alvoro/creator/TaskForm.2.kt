/*
 * Builds the short French text a task form shows for a schedule, and picks which link kinds a
 * parent task allows. Day numbers run from 1 for Monday to 7, and each one indexes dayNames as n -
 * 1, so a day outside that range throws.
 */
package fr.alvoro.creator

import java.time.LocalDate

private val dayNames: List<String> = listOf("lun", "mar", "mer", "jeu", "ven", "sam", "dim")

/**
 * Pairs each day number from 1 to 7 with its capitalized name, for example 1 to "Lun".
 */
val dayLabels: List<Pair<Int, String>> =
    dayNames
        .mapIndexed { i, day -> i + 1 to day.replaceFirstChar { it.uppercase() } }

fun scheduleSummary(schedule: Schedule?, today: LocalDate = LocalDate.now()): String =
    when (schedule) {
        // No schedule gives an empty summary.
        null -> ""
        is Schedule.Once -> "Le ${DateText.format(schedule.date, today)} à ${schedule.time}"
        is Schedule.Daily ->
            if (schedule.days.isEmpty() || schedule.days.size == 7) "Tous les jours ${schedule.time}"
            else schedule.days.sorted().joinToString(", ") { dayNames[it - 1] } + " ${schedule.time}"
        is Schedule.Sensor -> sensorScheduleSummary(schedule, today)
    }

fun sensorScheduleSummary(schedule: Schedule.Sensor, today: LocalDate = LocalDate.now()): String {
    val which = if (schedule.sensor.present) "présent" else "absent"
    return when (val trigger = schedule.trigger) {
        is SensorTrigger.Daily ->
            "${dayListText(trigger.days)} ${trigger.time} si $which"
        is SensorTrigger.Once ->
            "Le ${DateText.format(trigger.date, today)} à ${trigger.time} si $which"
        is SensorTrigger.Event ->
            "Dès que $which, " +
                (if (trigger.fromTime == "00:00" && trigger.untilTime == "23:59") "toute la journée"
                 else "${trigger.fromTime}–${trigger.untilTime}") +
                (if (trigger.days.isEmpty() || trigger.days.size == 7) ""
                 else " (${trigger.days.sorted().joinToString(", ") { dayNames[it - 1] }})")
    }
}

private fun dayListText(days: Set<Int>): String =
    if (days.isEmpty() || days.size == 7) "Tous les jours"
    else days.sorted().joinToString(", ") { dayNames[it - 1] }

/** Les liens qui attendent une réponse ne sont proposés que si le parent pose une question. */
fun availableLinkKinds(parent: CreatorTask?): List<LinkKind> {
    // A null parent, draft, content or kind counts as not asking a question.
    val canAnswer = parent?.draft?.content?.kind?.asksQuestion == true
    return LinkKind.entries.filter { canAnswer || !it.needsQuestion }
}
