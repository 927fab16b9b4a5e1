package fr.alvoro.core

/** Résultat de la vérification d'un code. */
sealed interface CacheCheck {

    /** Code accepté, avec le compte correspondant. */
    data class Allowed(val account: Account) : CacheCheck

    /** Code inconnu. */
    data object Unknown : CacheCheck

    /** Mot de passe incorrect. */
    data object WrongPassword : CacheCheck

    /** Cache expiré. */
    data object Expired : CacheCheck
}
