package fr.alvoro.creator

/** Ce que l'éditeur est ouvert pour modifier, et sous quel parent. [sensorAction]
 * dit qu'il s'agit d'une action SUR un capteur plutôt que d'une sous-tâche
 * instantanée. */
data class EditTarget(
    val existing: CreatorTask?,
    val parentId: String?,
    val sensorAction: Boolean = false,
)
