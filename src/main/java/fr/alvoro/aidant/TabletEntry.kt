package fr.alvoro.aidant

/** Une tablette : identifiant, libellé, état en ligne (inconnu si null) et présence. */
data class TabletEntry(
    val id: String,
    val label: String,
    val online: Boolean? = null,
    val present: Boolean = false,
)
