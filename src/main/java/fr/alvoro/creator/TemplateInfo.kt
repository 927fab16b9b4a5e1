/*
 * A task template saved on the box: its id and name (GET /templates).
 */
package fr.alvoro.creator

/** Un modèle de tâche enregistré sur le boîtier. */
data class TemplateInfo(val id: String, val name: String)
