/*
 * Keeps unsent input in a single encrypted text file: write seals the text with encrypt and
 * overwrites the file, and read unseals it with decrypt, so the two functions must reverse each
 * other.
 */
package fr.alvoro.creator

import java.io.File

/**
 * Stockage de la saisie non envoyée dans [file], chiffrée par [encrypt] et relue par [decrypt].
 * Toute erreur (lecture, déchiffrement, écriture) est avalée : la lecture rend alors null,
 * l'écriture false.
 */
class EncryptedFileUnsentStorage(
    private val file: File,
    private val encrypt: (String) -> String?,
    private val decrypt: (String) -> String?,
) : UnsentStorage {

    override fun read(): String? = runCatching {
        if (file.exists()) decrypt(file.readText()) else null
    }.getOrNull()

    override fun write(text: String): Boolean = runCatching {
        // If encrypt returns null, the method stops before touching the file, so the last saved
        // content stays and false is returned.
        val sealed = encrypt(text) ?: return false
        file.writeText(sealed)
        true
    }.getOrDefault(false)
}
