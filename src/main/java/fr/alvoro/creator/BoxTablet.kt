package fr.alvoro.creator

/** Tablette connue de la box. */
data class BoxTablet(val id: String, val label: String, val present: Boolean)
