package fr.alvoro.aidant

/** Un droit délégable : clé technique et libellé montré au responsable. */
data class RightInfo(val key: String, val label: String)
