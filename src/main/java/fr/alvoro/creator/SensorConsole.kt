/*
 * Supports a sensor command console. It picks the control to show from an exposed property's type
 * and access, and checks numeric input against its bounds. It turns entered text into typed
 * values, builds the confirmation prompt and checks raw JSON commands before they are sent.
 * commandControl returns null unless the write token is present.
 */
package fr.alvoro.creator

import org.json.JSONException
import org.json.JSONObject

private const val ACCESS_ASK = "demande"
private const val ACCESS_READ = "lecture"
private const val ACCESS_WRITE = "écriture"

/** Longueur maximale d'une commande brute. */
const val RAW_COMMAND_MAX_CHARS = 1024

/**
 * Each flag is true when the property's access value contains the matching token.
 */
val ExposedProperty.canSet: Boolean get() = ACCESS_WRITE in access
val ExposedProperty.canRead: Boolean get() = ACCESS_READ in access
val ExposedProperty.canAsk: Boolean get() = ACCESS_ASK in access

/** Contrôle de commande d'une propriété ; null si elle n'est pas réglable. */
fun commandControl(property: ExposedProperty): CommandControl? {
    if (!property.canSet) return null
    // Binary without exposed on/off values defaults to "true"/"false"; an enum with null or empty
    // values falls back to None, as does any unknown type.
    return when (property.type) {
        "binary" -> CommandControl.Toggle(property.valueOn ?: "true", property.valueOff ?: "false")
        "numeric" -> CommandControl.Number(property.min, property.max, property.unit)
        "enum" -> property.values?.takeIf { it.isNotEmpty() }?.let(CommandControl::Choice) ?: CommandControl.None
        else -> CommandControl.None
    }
}

/** Valeur typée envoyée à l'endpoint : binaire réécrit dans le type exposé,
 * numérique en nombre, choix en chaîne telle quelle. */
fun binaryValue(jsonText: String): Any = when {
    // Literal true/false become booleans and numeric text goes through numericValue. Anything else
    // loses one pair of surrounding quotes, so "high" in quotes becomes high.
    jsonText == "true" -> true
    jsonText == "false" -> false
    jsonText.toDoubleOrNull() != null -> numericValue(jsonText)
    else -> jsonText.removeSurrounding("\"")
}

/** Lecture numérique d'un champ : rejette le non-numérique et les nombres hors
 * bornes exposées. */
fun numericProblem(control: CommandControl.Number, input: String): String? {
    // Accepts a comma as the decimal separator, so " 2,5 " parses as 2.5. Bounds are inclusive,
    // and each side is checked only when exposed.
    val value = input.trim().replace(',', '.').toDoubleOrNull()
        ?: return "Écris un nombre."
    control.min?.let { if (value < it) return "Au moins ${formatNumber(it)}." }
    control.max?.let { if (value > it) return "Au plus ${formatNumber(it)}." }
    return null
}

fun numericValue(input: String): Number {
    val value = input.trim().replace(',', '.').toDouble()
    // Whole values below 1e15 in magnitude become Long, so 3.0 is sent as 3; others stay Double,
    // e.g. 2.5.
    return if (value == kotlin.math.floor(value) && kotlin.math.abs(value) < 1e15) value.toLong()
    else value
}

/**
 * Drops the fraction of whole bounds in messages, so 10.0 shows as 10.
 */
internal fun formatNumber(value: Double): String =
    if (value == kotlin.math.floor(value)) value.toLong().toString() else value.toString()

/** Phrase de confirmation et avertissement de détection. */
fun commandConfirmation(property: ExposedProperty, shown: String): String = buildString {
    append("Régler « ${property.property} » sur $shown${property.unit?.let { " $it" }.orEmpty()} ?")
    if (property.affectsDetection) {
        append(
            "\n\n⚠️ Ce réglage peut changer ce que le capteur détecte " +
                "(sensibilité, délai…). Une mauvaise valeur peut le rendre aveugle " +
                "ou trop bavard.",
        )
    }
}

/** Validation locale de la commande brute : JSON objet parsable et taille. */
fun parseRawCommand(text: String): RawParse {
    val clean = text.trim()
    // Checks run in order on the trimmed text: empty, length, then leading brace, so non-objects
    // are rejected before the parser runs.
    if (clean.isEmpty()) return RawParse.Invalid("Écris un objet JSON, par exemple {\"sensitivity\":\"high\"}.")
    if (clean.length > RAW_COMMAND_MAX_CHARS) return RawParse.Invalid("La commande dépasse $RAW_COMMAND_MAX_CHARS caractères.")
    if (!clean.startsWith("{")) return RawParse.Invalid("Un objet JSON est attendu (entre accolades).")
    return try {
        RawParse.Valid(JSONObject(clean))
    } catch (e: JSONException) {
        // The parser message is cut to 80 characters to keep the error short.
        RawParse.Invalid("JSON invalide : ${e.message?.take(80)}")
    }
}
