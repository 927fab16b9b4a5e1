/*
 * Maps each forgot-password outcome to user-facing text and holds the related prompts, plus a
 * lenient e-mail check.
 */
package fr.alvoro.core

/**
 * Texte affiché après « Mot de passe oublié ».
 */
object ForgotPasswordMessage {
    /**
     * The when covers every ForgotResult subtype, so a new subtype breaks compilation until it
     * gets a message.
     */
    fun of(result: ForgotResult): String = when (result) {
        is ForgotResult.Aidant ->
            "Demande de réinitialisation envoyée à ${result.principalName}. Il te donnera un mot de passe provisoire."
        is ForgotResult.Principal ->
            if (result.emailSent) {
                "E-mail de réinitialisation envoyé."
            } else {
                "Demande enregistrée. L'envoi d'un e-mail de réinitialisation n'est pas encore disponible : " +
                    "contacte ton installateur ou l'administrateur du service."
            }
        ForgotResult.Other ->
            "Demande enregistrée. Si ce compte existe, contacte ton installateur ou l'administrateur du service."
    }

    const val NO_IDENTIFIER =
        "Saisis d'abord ton identifiant, puis touche « Mot de passe oublié »."

    const val NO_EMAIL_WARNING =
        "Sans adresse e-mail, tu ne pourras pas récupérer ton compte si tu perds ton mot de passe."

    /** Vrai si l’e-mail est soit vide, soit valide. */
    fun isAcceptableEmail(text: String): Boolean {
        if (text.isBlank()) return true
        return Regex("""^[^\s@]+@[^\s@]+\.[^\s@]+$""").matches(text.trim())
    }
}
