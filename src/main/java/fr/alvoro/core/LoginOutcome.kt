/*
 * Result of LoginFlow.login: an online session, a cached offline account, or a refusal message.
 */
package fr.alvoro.core

sealed interface LoginOutcome {
    data class Connected(val session: UserSession) : LoginOutcome
    /** Connexion hors ligne depuis le cache de la tablette. */
    data class Offline(val account: Account) : LoginOutcome
    data class Refused(val message: String) : LoginOutcome
}
