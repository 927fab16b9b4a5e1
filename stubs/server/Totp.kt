/*
 * Stands in for the server's two-factor check: RFC 6238 TOTP (HmacSHA1, 30 s steps, 6 digits)
 * over a base32 secret, accepting the codes of the previous, current and next step.
 */
package fr.alvoro.stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Totp {
    private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun decode(secret: String): ByteArray {
        val out = ByteArrayOutputStream()
        var buf = 0
        var bits = 0
        for (ch in secret.uppercase()) {
            if (ch == '=' || ch == ' ' || ch == '-') continue
            val v = B32.indexOf(ch)
            require(v >= 0) { "base32 invalide" }
            buf = (buf shl 5) or v
            bits += 5
            if (bits >= 8) { bits -= 8; out.write((buf shr bits) and 0xff) }
        }
        return out.toByteArray()
    }

    fun encode(data: ByteArray): String = buildString {
        var buf = 0
        var bits = 0
        for (b in data) {
            buf = (buf shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) { bits -= 5; append(B32[(buf shr bits) and 31]) }
        }
        if (bits > 0) append(B32[(buf shl (5 - bits)) and 31])
    }

    fun newSecret(): String = encode(ByteArray(20).also { SecureRandom().nextBytes(it) })

    private fun at(key: ByteArray, step: Long): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val o = h[h.size - 1].toInt() and 0xf
        val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
            ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return "%06d".format(bin % 1_000_000)
    }

    /** The code of [secret] at [timeMs]. */
    fun code(secret: String, timeMs: Long = System.currentTimeMillis()): String = at(decode(secret), timeMs / 30_000)

    fun verify(secret: String, code: String, timeMs: Long = System.currentTimeMillis()): Boolean {
        val c = code.trim()
        if (!c.matches(Regex("\\d{6}"))) return false
        val key = decode(secret)
        return (-1L..1L).any { at(key, timeMs / 30_000 + it) == c }
    }
}
