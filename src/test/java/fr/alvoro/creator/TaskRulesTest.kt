/*
 * Checks the task rules without a server: TaskDraft.problems, the conversion of EventForm and
 * TaskForm to drafts, the wizard's step checks, splitSensorActions and scheduleSummary. Drafts are
 * built from two shared pieces, a yes/no question content and a daily schedule, and task() wraps
 * them as stored tasks to act as parents. The round-trip test runs form to draft, to JSON, to
 * CreatorTask, back to form and to draft again, and expects the drafts at each end to be equal.
 */
package fr.alvoro.creator

import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The task rules: draft checks, wizard steps, the form to and from a draft, schedule summaries. */
@RunWith(RobolectricTestRunner::class)
class TaskRulesTest {
    private val question = Content(ContentKind.QUESTION, null, "Tu as mangé ?")
    /**
     * Days run from 1 for Monday to 7 for Sunday, as the summaries test shows: 1 and 3 read lun,
     * mer, and 6 and 7 read sam, dim.
     */
    private val daily = Schedule.Daily(setOf(1, 3), "08:00")

    /**
     * Wraps a draft as a stored task with version 1 and the last two strings empty, so it can be
     * passed as a parent.
     */
    private fun task(id: String, draft: TaskDraft) = CreatorTask(id, 1, draft, "", "")

    @Test
    fun draftChecksCoverScheduleLinkMediaAndEscalation() {
        // problems takes the parent task or null; a valid top-level draft gives an empty list.
        assertEquals(emptyList<String>(), TaskDraft("Repas", daily, content = question).problems(null))
        // A draft with both its own daily schedule and a parent link is refused, since a sub-task
        // starts after its parent.
        val both = TaskDraft("Suite", daily, ParentLink(LinkKind.ALWAYS, "p"), content = question)
        assertTrue("Une sous-tâche démarre après son parent, sans horaire propre." in both.problems(task("p", both)))
        val video = task("p", TaskDraft("Film", daily, content = Content(ContentKind.VIDEO, "m1", null)))
        val onYes = TaskDraft("Si oui", parent = ParentLink(LinkKind.YES, "p"), content = question)
        // A Si OUI link needs a parent that asks a question, so a video parent gives exactly one
        // problem.
        assertTrue(onYes.problems(video).single().startsWith("Une sous-tâche « Si OUI » exige un parent"))
        // With a null parent, only the missing-parent problem is reported.
        assertEquals(listOf("La tâche parente n'existe pas."), onYes.problems(null))
        val noMedia = TaskDraft("Film", daily, content = Content(ContentKind.VIDEO, null, null),
            escalation = Escalation(emptyList()))
        // Problems come in a fixed order: the missing media, then escalation without a question,
        // then the empty aidant list.
        assertEquals(
            listOf("Choisis un média pour cette tâche.", "L'escalade n'a de sens que si une question est posée.",
                "Choisis au moins un aidant à prévenir."),
            noMedia.problems(null),
        )
        // Marking the draft as a draft turns every check off.
        assertEquals(emptyList<String>(), noMedia.copy(isDraft = true).problems(null))
        val late = TaskDraft("Soir", Schedule.Daily(emptySet(), "8:00", "2026-05-02", "2026-05-01"), content = question)
        // 8:00 has no leading zero and fails HH:MM, and the end date is one day before the start;
        // the empty day set raises nothing.
        assertEquals(listOf("Heure invalide (HH:MM).", "La date de fin est avant la date de début."), late.problems(null))
    }

    @Test
    fun eventTimesAreReadWithoutTheirSpaces() {
        // Times are trimmed before they are read: " 10:00 " reads as 10:00, so an end of 09:30
        // makes toDraft throw with this message, while "10:30 " passes and gives a Once schedule
        // on the ISO date.
        val form = EventForm(title = "Kiné", date = DateText.formatFull(LocalDate.of(2026, 5, 4)), time = " 10:00 ", endTime = "09:30")
        assertEquals("L'heure de fin doit être après l'heure de début.", runCatching { form.toDraft() }.exceptionOrNull()?.message)
        assertEquals(Schedule.Once("2026-05-04", "10:00"), form.copy(endTime = "10:30 ").toDraft().schedule)
    }

    @Test
    fun aSensorActionInAParentCycleIsSplitOffWithItsSubtree() {
        val sensor = Schedule.Sensor(SensorCondition("s1", true), SensorTrigger.Once("2026-05-04", "08:00"))
        val tasks = listOf(
            task("a", TaskDraft("Porte", sensor, ParentLink(LinkKind.ALWAYS, "c"), question)),
            task("b", TaskDraft("Lampe", parent = ParentLink(LinkKind.ALWAYS, "a"), content = question)),
            task("c", TaskDraft("Appel", parent = ParentLink(LinkKind.ALWAYS, "b"), content = question)),
            task("d", TaskDraft("Repas", daily, content = question)),
        )
        // a's parent is c, c's is b and b's is a, so the three form a cycle that holds a sensor
        // action. The whole cycle goes to the sensor side in input order, and only d stays normal.
        val (normal, sensorActions) = splitSensorActions(tasks)
        assertEquals(listOf("d"), normal.map { it.id })
        assertEquals(listOf("a", "b", "c"), sensorActions.map { it.id })
    }

    @Test
    fun wizardStepsReportTheFieldAtFaultAndTheFirstFailingStep() {
        val form = TaskForm.blank().copy(title = "Repas", kind = ContentKind.AUDIO_QUESTION, question = "?")
        // With a media id given, no step between message and suites fails, so the result is null.
        assertNull(firstProblemStep(form.copy(mediaId = "m"), null, STEP_MESSAGE, STEP_SUITES))
        // AUDIO_QUESTION without media fails first on the content step, and its problem is tied to
        // the MEDIA field.
        val (step, problems) = firstProblemStep(form, null, STEP_MESSAGE, STEP_SUITES)!!
        assertEquals(STEP_CONTENT, step)
        assertEquals("Choisis ou ajoute un son, ou passe à « Aucun média ».", problems.message(FormField.MEDIA))
        // This event window and a loop interval of 0 give problems on the TIME and REPEAT fields
        // of the when step.
        val window = form.copy(sensorAction = true, behavior = SensorBehavior.EVENT, sensorId = "s1",
            eventFrom = "18:00", eventUntil = "08:00", loopOn = true, loopInterval = "0")
        assertEquals(setOf(FormField.TIME, FormField.REPEAT), stepProblems(window, null, STEP_WHEN).fields())
        // blank("p") makes a sub-task of p, and a delay of 1500 is out of range. With no parent
        // task given, the link kind is flagged as well; with a parent that asks a question, only
        // the delay remains.
        val sub = TaskForm.blank("p").copy(title = "Suite", linkDelay = "1500")
        assertEquals(setOf(FormField.LINK_DELAY, FormField.LINK_KIND), stepProblems(sub, null, STEP_WHEN).fields())
        val asking = task("p", TaskDraft("Q", daily, content = question))
        assertEquals(setOf(FormField.LINK_DELAY), stepProblems(sub, asking, STEP_WHEN).fields())
        // A delay of 0 lies below the 1 to 240 minute range, so REPEAT gets the message below.
        val repeat = form.copy(repeatOn = true, repeatCount = "3", repeatDelay = "0")
        assertEquals("Délai entre répétitions : de 1 à 240 minutes.", stepProblems(repeat, null, STEP_ANSWER).message(FormField.REPEAT))
    }

    @Test
    fun formAndDraftRoundTripThroughTheStoredJson() {
        // The start date 09/06 has no year, and the draft fills in the current one.
        val year = LocalDate.now().year
        val weekly = TaskForm.blank().copy(title = "Repas", fromOn = true, from = "09/06", question = " Faim ? ",
            repeatOn = true, escalationOn = true, aidantIds = setOf("b", "a"))
        val draft = weekly.toDraft()
        assertEquals(Schedule.Daily(emptySet(), "08:00", "$year-06-09", null), draft.schedule)
        // The chosen aidants come out as a sorted list.
        assertEquals(listOf("a", "b"), draft.escalation!!.aidantIds)
        // The question text is trimmed.
        assertEquals("Faim ?", draft.content.questionText)
        val stored = CreatorTask.fromJson(draft.toJson().put("id", "t1").put("version", 2))
        assertEquals(draft.copy(title = "Repas"), stored.draft)
        val back = TaskForm.from(stored)
        // The draft stored an empty day set, which the form reads back as all seven days, and
        // those turn into the empty set again.
        assertEquals((1..7).toSet(), back.days)
        assertEquals("09/06", back.from)
        assertEquals(draft, back.toDraft())

        val once = TaskForm.blank().copy(title = "RDV", recurring = false, date = "5/3/2031", time = "14:30",
            kind = ContentKind.VIDEO, mediaId = "m", question = "ignored")
        // The date is read day first: 5/3/2031 becomes 2031-03-05.
        assertEquals(Schedule.Once("2031-03-05", "14:30"), once.toDraft().schedule)
        // Video content keeps no question text, even when the form holds one.
        assertNull(once.toDraft().content.questionText)

        val alert = TaskForm.blankSensorAction().copy(title = "Nuit", sensorId = "porte", sensorPresent = false,
            behavior = SensorBehavior.EVENT, days = setOf(6, 7), eventFrom = "22:00", eventUntil = "23:30", loopOn = true)
        val sensorDraft = alert.toDraft()
        val trigger = (sensorDraft.schedule as Schedule.Sensor).trigger as SensorTrigger.Event
        // The form's loop settings become a loop of 10 and 5 in the event trigger.
        assertEquals(SensorLoop(10, 5), trigger.repeat)
        val reread = CreatorTask.fromJson(sensorDraft.toJson().put("id", "s").put("version", 1)).draft
        assertEquals(sensorDraft, reread)
        assertEquals(sensorDraft, TaskForm.from(reread).toDraft())

        val link = ParentLink(LinkKind.SENSOR, "p", 5, SensorCondition("s1", true), SensorLoop(15, 3))
        val sub = TaskDraft("Suite", parent = link, content = question)
        // A sensor link keeps its delay, condition and loop through JSON written out as text and
        // parsed back.
        assertEquals(link, ParentLink.fromJson(JSONObject(link.toJson().toString())))
        assertEquals(sub, TaskForm.from(sub).toDraft())
    }

    @Test
    fun scheduleSummariesReadAsShortFrenchText() {
        val today = LocalDate.of(2026, 1, 10)
        // No schedule gives an empty string.
        assertEquals("", scheduleSummary(null, today))
        // An empty day set reads as every day, and listed days come out sorted.
        assertEquals("Tous les jours 08:00", scheduleSummary(Schedule.Daily(emptySet(), "08:00"), today))
        assertEquals("lun, mer 08:00", scheduleSummary(Schedule.Daily(setOf(3, 1), "08:00"), today))
        // The year is shown only when it differs from today's year.
        assertEquals("Le 05/03 à 09:00", scheduleSummary(Schedule.Once("2026-03-05", "09:00"), today))
        assertEquals("Le 05/03/2027 à 09:00", scheduleSummary(Schedule.Once("2027-03-05", "09:00"), today))
        val door = SensorCondition("porte", false)
        assertEquals("Dès que absent, toute la journée",
            scheduleSummary(Schedule.Sensor(door, SensorTrigger.Event(emptySet())), today))
        assertEquals("Dès que absent, 22:00–06:00 (sam, dim)",
            scheduleSummary(Schedule.Sensor(door, SensorTrigger.Event(setOf(7, 6), "22:00", "06:00")), today))
        assertEquals("sam 07:00 si absent",
            scheduleSummary(Schedule.Sensor(door, SensorTrigger.Daily(setOf(6), "07:00")), today))
    }
}
