package fr.alvoro.creator

/** Une camera decouverte : nom, adresse et xaddr. */
data class DiscoveredCamera(val name: String, val address: String, val xaddr: String)
