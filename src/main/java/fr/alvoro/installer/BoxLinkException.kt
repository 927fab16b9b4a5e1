package fr.alvoro.installer

/** Un échec du lien avec la box, avec un message qu'on sait nommer. */
class BoxLinkException(message: String) : Exception(message)
