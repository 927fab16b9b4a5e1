/*
 * Models the outcome of parsing raw JSON as either a payload or an error message.
 */
package fr.alvoro.creator

import org.json.JSONObject

/**
 * Résultat du parse d'un JSON brut : valide (payload) ou invalide (message d'erreur).
 */
sealed interface RawParse {
    data class Valid(val payload: JSONObject) : RawParse
    data class Invalid(val message: String) : RawParse
}
