/*
 * Deletes the template held by a ManageAction.Delete; any other action throws.
 */
package fr.alvoro.creator

internal suspend fun deleteTemplate(api: CreatorApi, current: ManageAction) {
    val templateId = (current as ManageAction.Delete).template.id
    api.deleteTemplate(templateId)
}
