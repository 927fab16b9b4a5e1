package fr.alvoro.core

/** Une tablette enrôlée. */
data class TabletInfo(val id: String, val label: String)
