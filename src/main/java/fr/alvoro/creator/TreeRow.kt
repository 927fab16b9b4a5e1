package fr.alvoro.creator

/**
 * Ligne de l'arbre : la tâche, sa profondeur, et l'étiquette qui lie la ligne
 * à celle du dessus.
 */
data class TreeRow(
    val task: CreatorTask,
    val depth: Int,
    val linkLabel: String?,
)
