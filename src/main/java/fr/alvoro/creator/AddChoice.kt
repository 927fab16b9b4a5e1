package fr.alvoro.creator

/** Type de média à ajouter. */
enum class AddChoice { AUDIO, VIDEO, FILE }
