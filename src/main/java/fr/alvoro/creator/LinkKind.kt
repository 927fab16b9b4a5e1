/*
 * Links each link kind to a stored key and a display label, with lookup by key.
 */
package fr.alvoro.creator

/** Types de lien, avec leur clé et leur libellé. */
enum class LinkKind(val key: String, val label: String) {
    YES("yes", "Si OUI"),
    NO("no", "Si NON"),
    NONE("none", "Sans réponse"),
    ALWAYS("always", "Toujours"),
    SENSOR("sensor", "Selon un capteur");

    /** Ces types de lien dépendent de la réponse à une question. */
    val needsQuestion: Boolean get() = this == YES || this == NO || this == NONE

    companion object {
        /**
         * Matches on key, not on the constant name, and falls back to ALWAYS, so from("x") gives
         * ALWAYS.
         */
        fun from(key: String): LinkKind = entries.firstOrNull { it.key == key } ?: ALWAYS
    }
}
