package fr.alvoro.core

/** Persistance de l'adresse du serveur et de la session ouverte. */
interface SessionStore {
    var serverUrl: String
    var session: UserSession?
}
