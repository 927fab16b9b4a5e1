/*
 * Maps a stored role string to an entry, and from gives null for a null or unknown key.
 */
package fr.alvoro.core

/** Rôle de l'appareil, mémorisé dans les préférences. */
enum class AppRole(val key: String) {
    AIDANT("aidant"),
    TABLET("tablet");

    companion object {
        fun from(key: String?) = entries.find { it.key == key }
    }
}
