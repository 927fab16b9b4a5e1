/*
 * Sealed and visible only in this file, so a when over Rename and Delete must cover both.
 */
package fr.alvoro.creator

/** Action demandée sur un modèle depuis la liste de gestion. */
internal sealed interface ManageAction {
    data class Rename(val template: TemplateInfo) : ManageAction
    data class Delete(val template: TemplateInfo) : ManageAction
}
