/*
 * Shared constants and input checks for labels and server addresses.
 */
package fr.alvoro.core

/** Validations de saisie partagées. */
object Ids {

    /** Identité de la tablette. */
    const val TABLET_IDENTITY = "tablet"

    /** Préfixe des identifiants d'aidant. */
    const val AIDANT_PREFIX = "aidant-"

    /**
     * User-facing text for the rule that isValidLabel enforces; the two must match.
     */
    const val LABEL_RULE = "1 à 40 caractères."

    /** Étiquette valide : 1 à 40 caractères une fois rognée. */
    fun isValidLabel(value: String) = value.trim().length in 1..40

    /** URL d'un serveur HAA : https, sans slash final (forme canonique). */
    fun normalizeServerUrl(raw: String): String? {
        val u = raw.trim().trimEnd('/')
        return u.takeIf { it.startsWith("https://") && it.length > 8 }
    }
}
