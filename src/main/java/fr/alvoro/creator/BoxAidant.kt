package fr.alvoro.creator

/** A helper (aidant); [canBeAlerted] marks one that may receive alerts. */
data class BoxAidant(val id: String, val displayName: String, val canBeAlerted: Boolean)
