/*
 * Checks the invitation form filled in on the second device. It returns the message for the first
 * rule that fails, or null when every rule passes.
 */
package fr.alvoro.core

/**
 * Validation de la saisie du second appareil : renvoie le message d'erreur à
 * afficher, ou null si tout est valide.
 */
object InvitationInput {
    const val MIN_PASSWORD = 8

    /**
     * Only one message comes back, and fields are checked in screen order. Blank checks reject
     * input that is only spaces, but the password length counts spaces.
     */
    fun validate(code: String, login: String, displayName: String, password: String, confirm: String): String? =
        when {
            code.isBlank() -> "Saisis le code d'invitation reçu de ton installateur"
            login.isBlank() -> "Choisis un identifiant"
            displayName.isBlank() -> "Indique ton nom"
            password.length < MIN_PASSWORD -> "Le mot de passe doit faire au moins $MIN_PASSWORD caractères"
            password != confirm -> "Les deux mots de passe sont différents"
            else -> null
        }
}
