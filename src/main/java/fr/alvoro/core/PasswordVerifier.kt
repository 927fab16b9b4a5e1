/*
 * Hashes passwords with PBKDF2-HMAC-SHA256 and a random 16-byte salt, then checks candidates
 * against the stored string. create embeds the iteration count, salt and derived key in that
 * string, so verify reruns the derivation with the stored parameters rather than the current
 * default.
 */
package fr.alvoro.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Hachage et contrôle des mots de passe — **construction pure**, sans Android.
 *
 * Format : `itérations:sel_b64:dérivé_b64`. PBKDF2-SHA256 via `javax.crypto`.
 */
object PasswordVerifier {
    private const val KEY_BITS = 256

    /** Passe lente assumée : c'est ce qui ralentit une force brute. */
    private const val ITERATIONS = 120_000

    private fun derive(password: String, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, KEY_BITS)
        // The derived key is 32 bytes, since KEY_BITS is 256.
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    /** Hache en embarquant les paramètres dans la chaîne. */
    fun create(password: String, iterations: Int = ITERATIONS): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val enc = Base64.getEncoder()
        return "$iterations:${enc.encodeToString(salt)}:${enc.encodeToString(derive(password, salt, iterations))}"
    }

    /**
     * `true` si [password] correspond à [stored].
     *
     * Les paramètres viennent du hachage lui-même et la comparaison est à **temps constant**
     * ([MessageDigest.isEqual]) : un contrôle par `==` fuite le préfixe attendu par son timing.
     */
    fun verify(password: String, stored: String): Boolean {
        val parts = stored.split(':')
        // Any string that does not split into exactly three parts is rejected before any
        // derivation.
        if (parts.size != 3) return false
        val iterations = parts[0].toIntOrNull() ?: return false
        // Bad Base64, or an iteration count the key factory refuses, throws here, and runCatching
        // turns that into false.
        return runCatching {
            val dec = Base64.getDecoder()
            val expected = dec.decode(parts[2])
            MessageDigest.isEqual(derive(password, dec.decode(parts[1]), iterations), expected)
        }.getOrDefault(false)
    }
}
