package fr.alvoro.creator

/** Type de contenu par défaut des items : aucun. */
private val defaultContentType: (Any?) -> Any? = { null }
