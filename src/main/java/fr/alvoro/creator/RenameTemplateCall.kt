/*
 * Renames the template held by a ManageAction.Rename; any other action throws.
 */
package fr.alvoro.creator

internal suspend fun renameTemplate(api: CreatorApi, current: ManageAction, name: String) {
    val templateId = (current as ManageAction.Rename).template.id
    api.renameTemplate(templateId, name)
}
