/*
 * Reads a household's planned closing time from JSON.
 */
package fr.alvoro.core

import org.json.JSONObject

/**
 * Fermeture planifiée du foyer, lue depuis un objet JSON (directement ou sous
 * `closing`).
 */
data class HouseholdClosing(val requestedAt: Long, val scheduledAt: Long) {
    companion object {
        /** Accepte l'objet lui-même ou son champ `closing` ; null sans `scheduledAt`. */
        fun parse(json: JSONObject?): HouseholdClosing? {
            val o = json ?: return null
            // If `closing` exists but is not an object, optJSONObject yields null and parse
            // returns null instead of falling back to the outer object.
            val src = if (o.has("closing")) o.optJSONObject("closing") else o
            src ?: return null
            if (!src.has("scheduledAt")) return null
            // requestedAt defaults to 0 when absent; getLong throws if scheduledAt is not numeric.
            return HouseholdClosing(src.optLong("requestedAt", 0), src.getLong("scheduledAt"))
        }
    }
}
