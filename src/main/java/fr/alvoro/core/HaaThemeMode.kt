/*
 * Theme choices, each with a stored key and a display label.
 */
package fr.alvoro.core

enum class HaaThemeMode(val key: String, val label: String) {
    SYSTEM("systeme", "Automatique (comme le téléphone)"),
    LIGHT("clair", "Clair"),
    DARK("sombre", "Sombre"),
    ;

    companion object {
        /**
         * An unknown or null key falls back to LIGHT, not SYSTEM.
         */
        fun of(key: String?): HaaThemeMode = entries.firstOrNull { it.key == key } ?: LIGHT
    }
}
