/*
 * Holds the editable state of a task as plain text and flags, and converts it both ways to the
 * stored TaskDraft. A screen seeds the form with from() or blank(), copies it as the user edits,
 * asks whenProblems() whether saving is allowed, then calls toDraft() to build the draft.
 * toDraft() picks one of four schedule shapes: none for a chained sub-task, a sensor rule, a
 * weekly schedule or a one-time date. from() and fromSensor() reverse that choice. Seven picked
 * days are stored as an empty set meaning every day, and loading expands the empty set back to all
 * seven, so the picker round-trips.
 */
package fr.alvoro.creator

import java.time.LocalDate

/** Whole task being edited or created, kept as plain (String-friendly) fields. */
data class TaskForm(
    val title: String = "",

    /** One date+time, or weekly with a day-of-week picker? (top-level tasks only) */
    val recurring: Boolean = true,

    /** Days of the week to run. */
    val days: Set<Int> = emptySet(),

    /** HH:MM */
    val time: String = "08:00",

    /** Date of a one-time task as shown to the user; converted to and from the draft's date. */
    val date: String = "",

    /** True when the one-time date was set rather than defaulted to today. */
    val dateEdited: Boolean = false,

    /** Restrict a weekly task to start/end on given dates? */
    val fromOn: Boolean = false, val from: String = "",
    val untilOn: Boolean = false, val until: String = "",

    /** What the task shows or asks. */
    val kind: ContentKind = ContentKind.QUESTION,

    val mediaId: String? = null, // picked media, for kinds that need media
    val question: String = "", // the question, for kinds that ask one

    /** Re-prompt the question. */
    val repeatOn: Boolean = false,
    val repeatCount: String = "2",
    val repeatDelay: String = "10", // minutes

    /** Escalation to caregivers. */
    val escalationOn: Boolean = false,
    val escalationMode: EscalationMode = EscalationMode.NOTIFY,
    val aidantIds: Set<String> = emptySet(),

    /** Chained? */
    val parentId: String? = null, // null => top-level task
    val linkKind: LinkKind = LinkKind.YES,
    val linkDelay: String = "0", // minutes
    val sensorId: String = "",
    val sensorPresent: Boolean = true,
    val loopOn: Boolean = false,
    val loopInterval: String = "10", // minutes
    val loopMax: String = "5",

    /**
     * Trigger-and-act mode: when on, this top-level task runs on a sensor
     * trigger instead of a plain schedule.
     */
    val sensorAction: Boolean = false,
    val behavior: SensorBehavior = SensorBehavior.TIMED,
    val eventFrom: String = SensorTrigger.EVENT_DAY_START,
    val eventUntil: String = SensorTrigger.EVENT_DAY_END,

    val visible: Boolean = true,
    val enabled: Boolean = true,

    /** Occurrences that have been skipped, kept across the edit. */
    val skippedDates: List<String> = emptyList(),
) {
    /**
     * A parent id alone decides sub-task status, and toDraft() ignores linkKind and the other link
     * fields when it is null.
     */
    val isSubtask: Boolean get() = parentId != null

    /**
     * Top-level data problems that stop saving; the list is empty when the
     * form can be saved. Chained sub-tasks have no schedule of their own, so
     * their schedule fields are never checked.
     */
    fun whenProblems(): List<String> = buildList {
        // Returning from the builder lambda yields an empty list, so a sub-task always passes this
        // check.
        if (isSubtask) return@buildList
        // Checked before the mode split, so a missing sensor is reported for both timed and event
        // rules.
        if (sensorAction && sensorId.isBlank()) add("Choisis le capteur.")
        if (sensorAction && behavior == SensorBehavior.EVENT) {
            if (days.isEmpty()) add("Choisis au moins un jour pour enregistrer la tâche.")
            val fromTime = eventFrom.trim()
            val untilTime = eventUntil.trim()
            if (fromTime.matches(timeFormat) && untilTime.matches(timeFormat)) {
                // Times are compared as text. A window such as 22:00 to 06:00 is rejected because
                // "06:00" sorts before "22:00", and an end equal to the start is rejected too.
                if (untilTime <= fromTime) add("La plage doit finir après son début.")
            } else {
                add("Écris la plage sous la forme HH:MM.")
            }
            // Event rules have no start date, end date or one-time date, so the weekly and
            // one-time checks below are skipped.
            return@buildList
        }
        // A timed sensor rule falls through to the same checks as a plain schedule, since it
        // reuses the recurring, day and date fields.
        if (recurring) {
            if (days.isEmpty()) add("Choisis au moins un jour pour enregistrer la tâche.")
            // Each enabled bound is checked on its own first, so a bad start and a bad end give
            // two messages; disabled bounds are never parsed.
            if (fromOn && DateText.parse(from) == null) {
                add("Date de début invalide. Exemple : ${DateText.formatFull(LocalDate.now())}.")
            }
            if (untilOn && DateText.parse(until) == null) {
                add("Date de fin invalide. Exemple : ${DateText.formatFull(LocalDate.now())}.")
            }
            val fromDate = if (fromOn) DateText.parse(from) else null
            val untilDate = if (untilOn) DateText.parse(until) else null
            // The order check runs only when both bounds parsed. Equal dates pass, since only an
            // end strictly before the start is reported.
            if (fromDate != null && untilDate != null && untilDate < fromDate) {
                add("La date de fin est avant la date de début.")
            }
        } else if (DateText.parse(date) == null) {
            add("Date invalide. Exemple : ${DateText.formatFull(LocalDate.now())}.")
        }
    }

    /**
     * Builds the stored draft from the text fields. Numeric text that does not parse becomes -1,
     * and a date that does not parse is kept as its trimmed text, so bad input never stops the
     * conversion here.
     */
    fun toDraft(): TaskDraft {
        val needsQuestion = kind.asksQuestion

        // Schedule (top-level tasks only). A sub-task times itself off its
        // parent, so it carries no schedule of its own.
        val schedule = when {
            isSubtask -> null
            sensorAction -> sensorSchedule()
            // From and until are set only when their toggle is on, so text left in a disabled
            // field is dropped.
            recurring -> Schedule.Daily(
                days = if (days.size == 7) emptySet() else days, // empty == daily
                time = time.trim(),
                from = if (fromOn) (DateText.parse(from) ?: from.trim()) else null,
                until = if (untilOn) (DateText.parse(until) ?: until.trim()) else null,
            )
            else -> Schedule.Once(
                date = DateText.parse(date) ?: date.trim(),
                time = time.trim(),
            )
        }

        // Only a sub-task gets a link. Its sensor condition needs a SENSOR link and a non-blank
        // sensor id, and its loop needs a SENSOR link with loopOn, so the sensor fields of other
        // link kinds are discarded.
        val parentLink = parentId?.let {
            ParentLink(
                kind = linkKind,
                taskId = it,
                delayMinutes = linkDelay.trim().toIntOrNull() ?: -1,
                sensor = if (linkKind == LinkKind.SENSOR && sensorId.isNotBlank())
                    SensorCondition(sensorId.trim(), sensorPresent) else null,
                loop = if (linkKind == LinkKind.SENSOR && loopOn)
                    SensorLoop(loopInterval.trim().toIntOrNull() ?: -1, loopMax.trim().toIntOrNull() ?: -1)
                else null,
            )
        }

        // Escalation also turns on the repeat record. With repeatOn off and escalationOn on, the
        // default texts still give Repeat(2, 10), while kinds that ask no question drop both
        // records.
        val repeat = if (needsQuestion && (repeatOn || escalationOn))
            Repeat(repeatCount.trim().toIntOrNull() ?: -1, repeatDelay.trim().toIntOrNull() ?: -1)
        else null

        // Media and question text are cleared for kinds that do not use them, and caregiver ids
        // are sorted so the same picked set always gives the same list.
        return TaskDraft(
            title = title,
            schedule = schedule,
            parent = parentLink,
            content = Content(
                kind = kind,
                mediaId = if (kind.needsMedia) mediaId else null,
                questionText = if (needsQuestion) question.trim() else null,
            ),
            visible = visible,
            enabled = enabled,
            // Skipped dates only apply to a daily schedule.
            skippedDates = if (schedule is Schedule.Daily) skippedDates else emptyList(),
            repeat = repeat,
            escalation = if (needsQuestion && escalationOn)
                Escalation(aidantIds.sorted(), escalationMode)
            else null,
        )
    }

    /**
     * The sensor rule from a trigger-and-act form: a sensor condition with an
     * optional loop plus either a clock-timed firing (a date, or days of the
     * week) or an event time window.
     */
    private fun sensorSchedule(): Schedule.Sensor {
        // Same seven-to-empty rule as the weekly schedule, applied to timed and event triggers
        // alike.
        val weekdays = if (days.size == 7) emptySet() else days
        val repeat = if (loopOn)
            SensorLoop(loopInterval.trim().toIntOrNull() ?: -1, loopMax.trim().toIntOrNull() ?: -1)
        else null
        val condition = SensorCondition(sensorId.trim(), sensorPresent)
        // An event trigger carries the loop inside itself and leaves the rule's loop argument
        // unset, whereas timed triggers pass it as loop; fromSensor() reads both places.
        return if (behavior == SensorBehavior.EVENT) {
            Schedule.Sensor(
                sensor = condition,
                trigger = SensorTrigger.Event(weekdays, eventFrom.trim(), eventUntil.trim(), repeat),
            )
        } else if (recurring) {
            Schedule.Sensor(
                sensor = condition,
                trigger = SensorTrigger.Daily(
                    days = weekdays,
                    time = time.trim(),
                    from = if (fromOn) (DateText.parse(from) ?: from.trim()) else null,
                    until = if (untilOn) (DateText.parse(until) ?: until.trim()) else null,
                ),
                loop = repeat,
            )
        } else {
            Schedule.Sensor(
                sensor = condition,
                trigger = SensorTrigger.Once(date = DateText.parse(date) ?: date.trim(), time = time.trim()),
                loop = repeat,
            )
        }
    }

    companion object {
        /** Seed the form from a task's draft. */
        fun from(task: CreatorTask): TaskForm = from(task.draft)

        /** Seed the form from any stored draft. */
        fun from(draft: TaskDraft): TaskForm {
            // A trigger-and-act task loads as sensor mode.
            (draft.schedule as? Schedule.Sensor)?.let { return fromSensor(draft, it) }

            // Neither cast matches when the draft has no schedule, as for a sub-task, which then
            // loads as recurring with no days and today's date.
            val daily = draft.schedule as? Schedule.Daily
            val once = draft.schedule as? Schedule.Once
            val link = draft.parent
            // Fallbacks for missing repeat, link and loop records match the constructor defaults,
            // so turning a toggle on shows the same numbers as on a new form.
            return TaskForm(
                // A draft's placeholder title is not kept as the real name.
                title = if (draft.isDraft && draft.title.startsWith(DRAFT_TITLE)) "" else draft.title,
                recurring = once == null,
                // A daily schedule stored with no days runs every day, so the
                // picker shows all seven.
                days = if (once == null && daily != null && daily.days.isEmpty()) (1..7).toSet()
                else daily?.days ?: emptySet(),
                time = draft.schedule?.time ?: "08:00",
                // Without a one-time date the calendar opens on today.
                date = once?.date?.let(DateText::format) ?: DateText.formatFull(LocalDate.now()),
                dateEdited = once != null,
                fromOn = daily?.from != null, from = daily?.from?.let(DateText::format) ?: "",
                untilOn = daily?.until != null, until = daily?.until?.let(DateText::format) ?: "",
                kind = draft.content.kind,
                mediaId = draft.content.mediaId,
                question = draft.content.questionText.orEmpty(),
                repeatOn = draft.repeat != null,
                repeatCount = (draft.repeat?.count ?: 2).toString(),
                repeatDelay = (draft.repeat?.delayMinutes ?: 10).toString(),
                escalationOn = draft.escalation != null,
                escalationMode = draft.escalation?.mode ?: EscalationMode.NOTIFY,
                aidantIds = draft.escalation?.aidantIds.orEmpty().toSet(),
                parentId = link?.taskId,
                linkKind = link?.kind ?: LinkKind.YES,
                linkDelay = (link?.delayMinutes ?: 0).toString(),
                sensorId = link?.sensor?.sensorId.orEmpty(),
                sensorPresent = link?.sensor?.present ?: true,
                loopOn = link?.loop != null,
                loopInterval = (link?.loop?.intervalMinutes ?: 10).toString(),
                loopMax = (link?.loop?.maxRuns ?: 5).toString(),
                visible = draft.visible,
                enabled = draft.enabled,
                skippedDates = draft.skippedDates,
            )
        }

        /**
         * The edit form of a trigger-and-act task: the trigger fills the
         * schedule fields. Timed triggers fill one-time or daily fields
         * depending on their shape; event triggers fill the days and the
         * time window.
         */
        private fun fromSensor(draft: TaskDraft, sensor: Schedule.Sensor): TaskForm {
            // Loading the draft with its schedule removed fills content, repeat, escalation and
            // visibility through the general path without coming back here. That leaves recurring
            // true, no days and today's date for the trigger to override. The parent id is cleared
            // so toDraft() builds a sensor schedule instead of treating the task as a sub-task.
            val base = from(draft.copy(schedule = null)).copy(
                parentId = null,
                sensorAction = true,
            )
            val trigger = sensor.trigger
            val allDays = (1..7).toSet()
            // A stored event loop lives in the trigger, so it loads into
            // the shared loop controls too.
            val loop = sensor.loop
                ?: (trigger as? SensorTrigger.Event)?.repeat
            // Sensor and loop fields come from the rule, replacing any values the parent link
            // loaded into base.
            val common = base.copy(
                title = base.title,
                sensorId = sensor.sensor.sensorId,
                sensorPresent = sensor.sensor.present,
                loopOn = loop != null,
                loopInterval = (loop?.intervalMinutes ?: 10).toString(),
                loopMax = (loop?.maxRuns ?: 5).toString(),
            )
            // An event trigger keeps recurring true from base and leaves the time and one-time
            // date at their loaded defaults, 08:00 and today.
            return when (trigger) {
                is SensorTrigger.Daily -> common.copy(
                    recurring = true,
                    days = weekdaysFor(allDays, trigger.days),
                    time = trigger.time,
                    fromOn = trigger.from != null, from = trigger.from?.let(DateText::format).orEmpty(),
                    untilOn = trigger.until != null, until = trigger.until?.let(DateText::format).orEmpty(),
                    behavior = SensorBehavior.TIMED,
                )
                is SensorTrigger.Once -> common.copy(
                    recurring = false,
                    time = trigger.time,
                    date = DateText.format(trigger.date),
                    dateEdited = true,
                    behavior = SensorBehavior.TIMED,
                )
                is SensorTrigger.Event -> common.copy(
                    days = weekdaysFor(allDays, trigger.days),
                    behavior = SensorBehavior.EVENT,
                    eventFrom = trigger.fromTime,
                    eventUntil = trigger.untilTime,
                )
            }
        }

        /**
         * An empty stored set means every day, so {} loads as {1..7} while {2, 4} stays as is.
         */
        private fun weekdaysFor(allDays: Set<Int>, days: Set<Int>): Set<Int> =
            days.takeUnless { it.isEmpty() } ?: allDays

        /** The default form for a fresh sensor action rule. */
        fun blankSensorAction(): TaskForm = blank().copy(sensorAction = true)

        /**
         * A fresh blank form, either top-level or a new sub-task of [parentId],
         * with every day picked and today's date.
         */
        fun blank(parentId: String? = null): TaskForm {
            // dateEdited stays false, marking the date as the today default rather than a user
            // choice.
            val today = DateText.formatFull(LocalDate.now())
            return TaskForm(
                days = (1..7).toSet(),
                date = today,
                parentId = parentId,
            )
        }
    }
}

/*
 * Builds the short French text a task form shows for a schedule, and picks which link kinds a
 * parent task allows. Day numbers run from 1 for Monday to 7, and each one indexes dayNames as n -
 * 1, so a day outside that range throws.
 */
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
                (if (trigger.fromTime == SensorTrigger.EVENT_DAY_START && trigger.untilTime == SensorTrigger.EVENT_DAY_END) "toute la journée"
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
