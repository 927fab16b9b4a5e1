package fr.alvoro.creator

/** Connecteurs visuels d'une ligne de l'arbre. */
data class TreeConnector(
    val rails: List<Boolean>,
    val elbowContinues: Boolean,
)
