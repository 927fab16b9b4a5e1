/*
 * Imports the selected template on a daily schedule; action must be Import, or the cast throws.
 */
package fr.alvoro.creator

internal suspend fun importTemplateSelection(api: CreatorApi, action: TemplateAction, time: String) {
    val id = (action as TemplateAction.Import).template.id
    val baseSchedule = Schedule.Daily(setOf(), time)
    api.importTemplate(id, baseSchedule)
}
