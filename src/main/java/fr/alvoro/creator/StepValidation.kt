/*
 * Validates the creator wizard's form one step at a time and turns each fault into a field-tagged,
 * user-facing message. `stepProblems` picks the checks for a step index, and the sensor steps
 * share `sensorLoopProblems`. `firstProblemStep` runs `stepProblems` over a range of steps to find
 * where the form first fails. The `List<StepProblem>` extensions let callers ask which fields
 * failed and what message to show for one.
 */
package fr.alvoro.creator

/** Wizard step indices. */
const val STEP_MESSAGE = 0
const val STEP_WHEN = 1
const val STEP_CONTENT = 2
const val STEP_ANSWER = 3
const val STEP_SUITES = 4

/** A time written as HH:MM on a 24-hour clock, with two digits for the hour. */
val timeFormat = Regex("""^([01]\d|2[0-3]):[0-5]\d$""")

/**
 * Several problems on the same field collapse to one entry, e.g. two TIME problems give a
 * one-element set.
 */
fun List<StepProblem>.fields(): Set<FormField> = map { it.field }.toSet()

fun List<StepProblem>.has(field: FormField): Boolean = any { it.field == field }

/**
 * When a field has several problems, the one added first wins, so the order of checks below
 * decides what is shown.
 */
fun List<StepProblem>.message(field: FormField): String? = firstOrNull { it.field == field }?.message

/**
 * Every problem on ONE wizard step. [parent] is needed to know if "it depends on an answer" makes
 * sense (the parent must ask a question).
 */
fun stepProblems(
    form: TaskForm,
    parent: CreatorTask?,
    step: Int,
): List<StepProblem> = buildList {
    // `STEP_SUITES` and any unknown index match no branch, so they always yield an empty list.
    when (step) {
        STEP_MESSAGE -> if (form.title.isBlank()) {
            add(StepProblem(FormField.TITLE, "Écris le message à afficher dans l'agenda."))
        } else if (form.title.trim().length > 120) {
            add(StepProblem(FormField.TITLE, "Message trop long (120 caractères au plus)."))
        }

        STEP_WHEN -> {
            if (form.isSubtask) {
                // Surrounding spaces are ignored, so " 30 " passes; "abc", "-5" and "1500" fail,
                // and both bounds are inclusive.
                val delay = form.linkDelay.trim().toIntOrNull()
                if (delay == null || delay !in 0..1_440) {
                    add(StepProblem(FormField.LINK_DELAY, "Délai : de 0 à 1440 minutes."))
                }
                if (form.linkKind.needsQuestion &&
                    parent?.draft?.content?.kind?.asksQuestion != true
                ) {
                    add(StepProblem(
                        FormField.LINK_KIND,
                        "Le parent ne pose pas de question : choisis « Toujours » ou « Selon un capteur ».",
                    ))
                }
                if (form.linkKind == LinkKind.SENSOR && form.sensorId.isBlank()) {
                    add(StepProblem(FormField.LINK_SENSOR, "Écris le nom du capteur."))
                }
            } else if (form.sensorAction && form.behavior == SensorBehavior.EVENT) {
                // Alert: watches a sensor over a daily window, then acts.
                if (form.sensorId.isBlank()) {
                    add(StepProblem(FormField.LINK_SENSOR, "Choisis le capteur."))
                }
                if (form.days.isEmpty()) {
                    add(StepProblem(FormField.DAYS, "Choisis au moins un jour."))
                }
                // Both times are trimmed before matching, so " 08:00" is accepted.
                val from = form.eventFrom.trim()
                val until = form.eventUntil.trim()
                if (!(timeFormat.matches(from) && timeFormat.matches(until))) {
                    add(StepProblem(FormField.TIME, "Écris la plage sous la forme HH:MM (08:00)."))
                } else if (until <= from) {
                    add(StepProblem(FormField.TIME, "La plage doit finir après son début."))
                }
                addAll(sensorLoopProblems(form))
            } else {
                if (form.sensorAction && form.sensorId.isBlank()) {
                    add(StepProblem(FormField.LINK_SENSOR, "Choisis le capteur."))
                }
                if (form.sensorAction) addAll(sensorLoopProblems(form))
                if (form.recurring) {
                    if (form.days.isEmpty()) {
                        add(StepProblem(FormField.DAYS, "Choisis au moins un jour."))
                    }
                    // A date is parsed only when its toggle is on, so a disabled bound stays null
                    // and skips the ordering check below.
                    val from = if (form.fromOn) DateText.parse(form.from) else null
                    val until = if (form.untilOn) DateText.parse(form.until) else null
                    if (form.fromOn && from == null) {
                        add(StepProblem(FormField.FROM, "Date de début invalide. Exemple : 15/10/2026."))
                    }
                    if (form.untilOn && until == null) {
                        add(StepProblem(FormField.UNTIL, "Date de fin invalide. Exemple : 15/10/2026."))
                    }
                    // An end date equal to the start date is accepted.
                    if (from != null && until != null && until < from) {
                        add(StepProblem(FormField.UNTIL, "La date de fin est avant la date de début."))
                    }
                } else if (DateText.parse(form.date) == null) {
                    add(StepProblem(FormField.DATE, "Date invalide. Exemple : 15/10/2026."))
                }
                // This check runs for both recurring and one-off tasks; "8:30" fails because the
                // hour needs two digits, and "24:00" fails as well.
                if (!timeFormat.matches(form.time.trim())) {
                    add(StepProblem(FormField.TIME, "Écris l'heure sous la forme HH:MM (08:30)."))
                }
            }
        }

        STEP_CONTENT -> {
            if (form.kind.needsMedia && form.mediaId == null) {
                // Only the value "audio" gives "un son"; any other result, including null, gives
                // "une vidéo".
                val media = when (mediaKindOrNull(form.kind)) {
                    "audio" -> "un son"
                    else -> "une vidéo"
                }
                add(StepProblem(
                    FormField.MEDIA,
                    "Choisis ou ajoute $media, ou passe à « Aucun média ».",
                ))
            }
        }

        // Kinds that ask no question skip every answer check.
        STEP_ANSWER -> if (form.kind.asksQuestion) {
            val question = form.question.trim()
            if (question.isEmpty()) {
                add(StepProblem(FormField.QUESTION, "Écris le texte de la question."))
            } else if (question.length > 200) {
                add(StepProblem(FormField.QUESTION, "Question trop longue (200 caractères au plus)."))
            }
            // Checked only while the repeat or escalation block is open.
            if (form.repeatOn || form.escalationOn) {
                val count = form.repeatCount.trim().toIntOrNull()
                val delay = form.repeatDelay.trim().toIntOrNull()
                // At most one REPEAT problem is reported, because the delay is checked only once
                // the count is valid; a count of 0 is allowed.
                if (count == null || count !in 0..10) {
                    add(StepProblem(FormField.REPEAT, "Répétitions : de 0 à 10."))
                } else if (delay == null || delay !in 1..240) {
                    add(StepProblem(FormField.REPEAT, "Délai entre répétitions : de 1 à 240 minutes."))
                }
            }
            // Escalation needs at least one aidant to notify.
            if (form.escalationOn && form.aidantIds.isEmpty()) {
                add(StepProblem(FormField.AIDANTS, "Choisis au moins un aidant à prévenir."))
            }
        }
    }
}

/**
 * Steps run in order from `from` to `to`, both included, and the first step with problems is
 * returned with them, e.g. from 0 to 2 with a blank title gives (0, [TITLE]); the result is null
 * when every step passes or when `from` > `to`.
 */
fun firstProblemStep(form: TaskForm, parent: CreatorTask?, from: Int, to: Int): Pair<Int, List<StepProblem>>? {
    for (step in from..to) {
        val found = stepProblems(form, parent, step)
        if (found.isNotEmpty()) return step to found
    }
    return null
}

/** Checks the sensor loop interval and number of runs. */
private fun sensorLoopProblems(form: TaskForm): List<StepProblem> = buildList {
    // Nothing is checked while the loop is off, whatever the interval and run fields hold.
    if (form.loopOn) {
        val interval = form.loopInterval.trim().toIntOrNull()
        val max = form.loopMax.trim().toIntOrNull()
        // 1440 minutes is the "24 h" in the message; as with repeats, the run count is checked
        // only once the interval is valid, and both problems use the REPEAT field.
        if (interval == null || interval !in 1..1_440) {
            add(StepProblem(FormField.REPEAT, "Intervalle : de 1 min à 24 h."))
        } else if (max == null || max !in 1..100) {
            add(StepProblem(FormField.REPEAT, "Passages : de 1 à 100."))
        }
    }
}
