/*
 * Sealed outcomes of a forgot-password request, each carrying only what its message needs.
 */
package fr.alvoro.core

/** Résultat d'une demande « mot de passe oublié ». */
sealed interface ForgotResult {
    data class Principal(val emailSent: Boolean) : ForgotResult
    data class Aidant(val principalName: String) : ForgotResult
    data object Other : ForgotResult
}
