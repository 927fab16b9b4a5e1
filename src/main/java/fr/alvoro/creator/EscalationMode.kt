/*
 * Pairs each JSON key with a display label. from matches keys exactly, so null or "Call" both give
 * NOTIFY.
 */
package fr.alvoro.creator

/** Mode d'escalade vers les aidants ; une clé inconnue retombe sur [NOTIFY]. */
enum class EscalationMode(val key: String, val label: String) {
    NOTIFY("notify", "🔔 Notifier"),
    CALL("call", "📞 Appeler");

    companion object {
        fun from(key: String?): EscalationMode = entries.firstOrNull { it.key == key } ?: NOTIFY
    }
}
