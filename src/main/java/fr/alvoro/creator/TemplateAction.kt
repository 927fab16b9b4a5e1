/*
 * Lists what a template-list row can trigger; importing a template is the only case.
 */
package fr.alvoro.creator

/** Action possible sur une ligne de la liste des templates. */
sealed interface TemplateAction {
    data class Import(val template: TemplateInfo) : TemplateAction
}
