/*
 * Turns a Wi-Fi QR payload into SSID, password, security type and hidden flag. parse checks the
 * prefix, then splitFields scans the rest character by character into a map of upper-cased keys.
 * Payloads with no SSID or an empty SSID are rejected.
 */
package fr.alvoro.core

/**
 * Lecture du payload QR Wi-Fi standard ("WIFI:T:<auth>;S:<ssid>;P:<mot de passe>;H:<caché>;;") :
 *  - les valeurs peuvent être entre guillemets, qui sont alors retirés
 *  - un \ protège le caractère qui suit
 * Les clés sont reconnues sans tenir compte de la casse. Pur Kotlin, testable sans Android.
 */
data class WifiQr(
    val ssid: String,
    val password: String,
    val security: String,
    val hidden: Boolean,
) {
    /**
     * With no type and no password the network counts as open, so "WIFI:S:x;;" is open.
     */
    val open: Boolean get() = security.equals("nopass", ignoreCase = true) ||
        (security.isEmpty() && password.isEmpty())

    companion object {
        private const val PREFIX = "WIFI:"

        /** Null si le payload n'est pas un QR Wi-Fi exploitable. */
        fun parse(payload: String): WifiQr? {
            val raw = payload.trim()
            if (!raw.startsWith(PREFIX, ignoreCase = true)) return null
            val fields = splitFields(raw.substring(PREFIX.length))
            val ssid = fields["S"].orEmpty()
            if (ssid.isEmpty()) return null
            return WifiQr(
                ssid = ssid,
                password = fields["P"].orEmpty(),
                security = fields["T"].orEmpty(),
                hidden = fields["H"].equals("true", ignoreCase = true),
            )
        }

        private fun splitFields(body: String): Map<String, String> {
            val out = LinkedHashMap<String, String>()
            var key = StringBuilder()
            var value = StringBuilder()
            var inValue = false
            var quoted = false
            var quoteClosed = false
            var escaped = false

            fun commit() {
                // Fields with no colon or an empty key are dropped, so the closing ";;" commits
                // nothing.
                if (key.isNotEmpty() && inValue) {
                    // Quotes are stripped only if the value started with one and the last
                    // character read was an unescaped one: "\"ab\"" gives ab, but "\"ab\"c" is
                    // kept whole.
                    val v = if (quoted && quoteClosed && value.length >= 2) {
                        value.substring(1, value.length - 1)
                    } else {
                        value.toString()
                    }
                    // The first occurrence wins, and keys are upper-cased, so "S:a;s:b" gives S=a.
                    out.putIfAbsent(key.toString().uppercase(), v)
                }
                key = StringBuilder()
                value = StringBuilder()
                inValue = false
                quoted = false
                quoteClosed = false
            }

            for (c in body) {
                // An escaped character is taken literally, so "\;" stays in the text instead of
                // ending the field. An escaped quote never counts as the closing quote.
                if (escaped) {
                    if (inValue) value.append(c) else key.append(c)
                    if (inValue) quoteClosed = false
                    escaped = false
                    continue
                }
                when (c) {
                    '\\' -> escaped = true
                    ';' -> commit()
                    ':' -> if (!inValue) inValue = true else if (inValue) {
                        value.append(c); quoteClosed = false
                    }
                    '"' -> if (inValue) {
                        if (value.isEmpty()) quoted = true
                        value.append(c)
                        // A lone opening quote does not count as closed.
                        quoteClosed = value.length > 1
                    } else {
                        key.append(c)
                    }
                    else -> if (inValue) {
                        value.append(c); quoteClosed = false
                    } else {
                        key.append(c)
                    }
                }
            }
            // Keeps a last field that has no trailing semicolon. A trailing lone backslash is
            // dropped.
            commit()
            return out
        }
    }
}
