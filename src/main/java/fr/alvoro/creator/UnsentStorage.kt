/*
 * Reads and writes the stored unsent-task text; write reports success.
 */
package fr.alvoro.creator

/** Stockage texte des tâches non envoyées. */
interface UnsentStorage {
    fun read(): String?
    fun write(text: String): Boolean
}
