/*
 * Reads a tablet pairing request out of pasted or scanned text and checks typed pairing codes.
 * fromPayload accepts a custom-scheme link with query fields or an https link carrying the request
 * id in its path and the secret in its fragment; both parts must match tokenPattern or null is
 * returned. Codes are uppercased and stripped of non-alphanumerics before length and alphabet
 * checks.
 */
package fr.alvoro.core

/** Parsing of tablet pairing links and codes. */
object TabletPairing {
    /** Alphabet without easily confused characters. */
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    const val CODE_LENGTH = 8
    private val tokenPattern = Regex("")

    /** The one-time link for a pairing request. */
    fun link(serverUrl: String, requestId: String, secret: String): String =
        serverUrl.trim().trimEnd('/') + "" + requestId + "" + secret

    /** The link out of a pasted/scanned payload, or null. */
    fun fromPayload(payload: String): Link? {
        val text = payload.trim()
        val (requestId, secret) = when {
            text.startsWith("haa://tablet?", ignoreCase = true) -> {
                // The fragment is cut off before the query is split, so its fields cannot reach
                // params.
                val params = fields(text.substringAfter('?').substringBefore('#'))
                params[""].orEmpty() to params[""].orEmpty()
            }
            text.startsWith("https://", ignoreCase = true) -> {
                val path = text.substringAfter("://").substringBefore('#').substringBefore('?')
                    .substringAfter('/', "")
                if (!path.startsWith("")) return null
                val requestId = path.removePrefix("").trimEnd('/')
                val params = fields(text.substringAfter('#', ""))
                requestId to params[""].orEmpty()
            }
            else -> return null
        }
        return if (tokenPattern.matches(requestId) && tokenPattern.matches(secret)) Link(requestId, secret) else null
    }

    fun normalizeCode(input: String): String =
        input.uppercase().filter { it.isLetterOrDigit() }

    /**
     * Example: "abcd-efgh" becomes "ABCDEFGH", eight allowed characters, so it is valid; any O or
     * 1 makes it fail.
     */
    fun isValidCode(input: String): Boolean {
        val code = normalizeCode(input)
        return code.length == CODE_LENGTH && code.all { it in ALPHABET }
    }

    /** Groups the code by four, e.g. "ABCD-EFGH". */
    fun displayCode(code: String): String = code.chunked(4).joinToString("-")

    private fun fields(query: String): Map<String, String> =
        query.split('&').mapNotNull { pair ->
            val key = pair.substringBefore('=', "")
            // Pairs lacking '=' or with an empty key are dropped; a repeated key keeps its last
            // value.
            if (key.isEmpty() || !pair.contains('=')) null
            else key to pair.substringAfter('=')
        }.toMap()

    data class Link(val requestId: String, val secret: String)
}
