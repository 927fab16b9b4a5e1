/*
 * Checks a task draft and returns French messages that tell the author what to fix, where an empty
 * list means the draft can be saved. problems runs its checks in a fixed order, and each failed
 * check appends its own message. Only a draft marked as an ébauche returns early, after the title
 * checks alone. Sensor schedules go through sensorScheduleProblems, and loop and repeat bounds go
 * through loopProblems. The private time and date patterns at the bottom are shared by all of
 * these functions.
 */
package fr.alvoro.creator

/**
 * Ce qui est incomplet dans un brouillon, en français, pour dire à l'autrice
 * quoi réparer avant d'enregistrer. Vide = on peut enregistrer.
 */
fun TaskDraft.problems(parent: CreatorTask?): List<String> {
    // Checks do not stop at the first failure, so the author sees every issue at once, listed in
    // the order the checks run.
    val found = mutableListOf<String>()
    // The receiver's own parent link is kept apart from the parent argument, which is the parent
    // task itself and is null when the caller could not supply it.
    val sub = this.parent
    if (title.isBlank()) found += "Écris le message à afficher dans l'agenda."
    // Length is measured after trimming, so a 118-character title wrapped in spaces still passes.
    if (title.trim().length > 120) found += "Titre trop long (120 caractères au plus)."
    // Une ébauche peut rester incomplète : seul le titre est vérifié.
    if (isDraft) return found
    when {
        // Exactly one of link or schedule must be set: a main task carries a schedule, and a
        // subtask takes its start from its parent.
        sub == null && schedule == null ->
            found += "Une tâche principale a besoin d'un horaire."
        sub != null && schedule != null ->
            found += "Une sous-tâche démarre après son parent, sans horaire propre."
    }
    when (val s = schedule) {
        is Schedule.Daily -> {
            if (!timePattern.matches(s.time)) found += "Heure invalide (HH:MM)."
            if (s.days.any { it !in 1..7 }) found += "Jours invalides."
            if (s.from != null && !datePattern.matches(s.from)) {
                found += "Date de début invalide (écris JJ/MM/AAAA, ou JJ/MM pour cette année)."
            }
            if (s.until != null && !datePattern.matches(s.until)) {
                found += "Date de fin invalide (écris JJ/MM/AAAA, ou JJ/MM pour cette année)."
            }
            // Dates that match the fixed-width year-month-day pattern compare as strings in
            // calendar order.
            if (s.from != null && s.until != null && s.until < s.from) {
                found += "La date de fin est avant la date de début."
            }
        }
        is Schedule.Once -> {
            if (!timePattern.matches(s.time)) found += "Heure invalide (HH:MM)."
            if (!datePattern.matches(s.date)) found += "Date invalide (écris JJ/MM/AAAA, ou JJ/MM pour cette année)."
        }
        is Schedule.Sensor -> found += sensorScheduleProblems(s)
        null -> {} // sous-tâche : le déclencheur vient du parent
    }

    // Media must be present exactly when the content kind needs it, and absent otherwise.
    val needsMedia = content.kind.needsMedia
    if (needsMedia && content.mediaId == null) {
        found += "Choisis un média pour cette tâche."
    }
    if (!needsMedia && content.mediaId != null) {
        found += "Une question seule n'a pas de média."
    }
    if (content.kind.asksQuestion) {
        // A null question becomes empty, so a missing question is caught by the emptiness check,
        // and spaces at either end do not count toward the limit.
        val question = content.questionText?.trim().orEmpty()
        if (question.isEmpty()) found += "Écris le texte de la question."
        if (question.length > 200) found += "Question trop longue (200 caractères au plus)."
    } else if (content.questionText != null) {
        found += "Pas de texte de question sans question."
    }

    if (!content.kind.asksQuestion && repeat != null) {
        found += "La répétition n'a de sens que si une question est posée."
    }
    // Une escalade suppose une question, et une répétition qui donne l'attente.
    if (!content.kind.asksQuestion && escalation != null) {
        found += "L'escalade n'a de sens que si une question est posée."
    }
    // Escalation takes its wait from the repeat settings, so it needs a repeat even when the count
    // is 0.
    if (content.kind.asksQuestion && escalation != null && repeat == null) {
        found += "Une escalade demande une attente : règle la répétition (0 répétition possible)."
    }
    repeat?.let {
        if (it.count !in 0..10) found += "Répétitions : de 0 à 10."
        if (it.delayMinutes !in 1..240) found += "Délai entre répétitions : de 1 à 240 minutes."
    }
    escalation?.let {
        if (it.aidantIds.isEmpty()) found += "Choisis au moins un aidant à prévenir."
    }
    // Les jours supprimés ne concernent qu'une tâche journalière.
    if (skippedDates.isNotEmpty() && schedule !is Schedule.Daily) {
        found += "Les jours supprimés n'existent que pour une tâche journalière."
    }
    sub?.let {
        // The delay runs from 0 to 1440 minutes, which is 24 hours.
        if (it.delayMinutes !in 0..1440) found += "Délai de la sous-tâche : de 0 à 24 h."
        val anchor = parent
        when {
            // The first matching branch wins, so a missing parent hides the question-kind check.
            anchor == null -> found += "La tâche parente n'existe pas."
            // Un enfant lié à la réponse exige un parent qui pose une question.
            it.kind.needsQuestion && !anchor.draft.content.kind.asksQuestion -> found +=
                "Une sous-tâche « ${it.kind.label} » exige un parent qui pose une question " +
                    "(sinon : « Toujours » ou capteur)."
        }
        // Les actions SUR capteur : un capteur, et, si c'est une boucle, des bornes.
        if (it.kind == LinkKind.SENSOR) {
            // These loop messages use their own wording, which differs from the wording in
            // loopProblems.
            if (it.sensor == null) found += "Choisis le capteur de la sous-tâche."
            it.loop?.let { loop ->
                if (loop.intervalMinutes !in 1..1440) found += "Intervalle de la boucle : de 1 min à 24 h."
                if (loop.maxRuns !in 1..100) found += "Passages de la boucle : de 1 à 100."
            }
        }
    }
    return found
}

/** Les réglages capteur d'une stimulation : un capteur, et, pour un événement,
 * une plage dans le temps. */
fun sensorScheduleProblems(schedule: Schedule.Sensor): List<String> {
    val found = mutableListOf<String>()
    if (schedule.sensor.sensorId.isBlank()) found += "Choisis le capteur."
    // The loop is checked for every trigger, so an Event trigger with an out-of-range loop gets
    // both the bound messages and the message forbidding a loop.
    schedule.loop?.let { found += loopProblems(it) }
    when (val trigger = schedule.trigger) {
        is SensorTrigger.Daily -> {
            if (!timePattern.matches(trigger.time)) found += "Heure invalide (HH:MM)."
            if (trigger.days.any { it !in 1..7 }) found += "Jours invalides."
            // Mêmes contrôles de dates que pour une tâche journalière.
            if (trigger.from != null && !datePattern.matches(trigger.from)) {
                found += "Date de début invalide (écris JJ/MM/AAAA, ou JJ/MM pour cette année)."
            }
            if (trigger.until != null && !datePattern.matches(trigger.until)) {
                found += "Date de fin invalide (écris JJ/MM/AAAA, ou JJ/MM pour cette année)."
            }
            if (trigger.from != null && trigger.until != null &&
                trigger.until < trigger.from
            ) {
                found += "La date de fin est avant la date de début."
            }
        }
        is SensorTrigger.Once -> {
            if (!timePattern.matches(trigger.time)) found += "Heure invalide (HH:MM)."
            if (!datePattern.matches(trigger.date)) found += "Date invalide (écris JJ/MM/AAAA, ou JJ/MM pour cette année)."
        }
        is SensorTrigger.Event -> {
            // The range is compared only when both times are well formed, and zero-padded HH:MM
            // sorts in time order: 08:30 to 17:00 passes, while 17:00 to 08:30 or two equal times
            // fail.
            val timesOk = timePattern.matches(trigger.fromTime) && timePattern.matches(trigger.untilTime)
            if (!timesOk) found += "Plage horaire invalide (HH:MM)."
            else if (trigger.untilTime <= trigger.fromTime) {
                found += "La plage doit finir après son début."
            }
            if (trigger.days.any { it !in 1..7 }) found += "Jours invalides."
            trigger.repeat?.let { found += loopProblems(it) }
            // Un événement se répète par sa propre répétition, pas par la boucle.
            if (schedule.loop != null) {
                found += "Une action sur événement ne se rejoue pas en boucle : utilise la répétition."
            }
        }
    }
    return found
}

/**
 * Holds the bounds shared by a sensor loop and an event repeat: 1 to 1440 minutes between runs and
 * 1 to 100 runs, returning an empty list when both hold.
 */
private fun loopProblems(loop: SensorLoop): List<String> {
    val found = mutableListOf<String>()
    if (loop.intervalMinutes !in 1..1440) found += "Intervalle : de 1 min à 24 h."
    if (loop.maxRuns !in 1..100) found += "Passages : de 1 à 100."
    return found
}

/**
 * Accepts two-digit hours in 24-hour form: 09:05 and 23:59 pass, while 9:05 and 24:00 fail.
 */
private val timePattern = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
/**
 * Checks only the digit layout of year-month-day, not whether the month or day exists.
 */
private val datePattern = Regex("^\\d{4}-\\d{2}-\\d{2}$")
