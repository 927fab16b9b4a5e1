/*
 * Holds the unsent text in memory: read returns the last write, and every write succeeds.
 */
package fr.alvoro.creator

/** Persistance en mémoire. */
internal class InMemoryUnsentStorage(var text: String? = null) : UnsentStorage {
    override fun read() = text
    override fun write(text: String): Boolean { this.text = text; return true }
}
