/*
 * Opens or resumes a pairing for a box label and stores the latest session, so a later open for
 * that label resumes it.
 */
package fr.alvoro.core

/**
 * Orchestration du pairage : reprend l'éventuel appairage en cours (même étiquette), l'ouvre
 * sinon, et persiste la session obtenue.
 */
class PairingFlow(
    private val store: PairingStore,
    private val pair: suspend (BoxLabel, resumeToken: String?) -> PairingSession,
) {
    /** Ouvre (ou reprend) la session pour cette étiquette ; retourne la session obtenue. */
    suspend fun open(label: BoxLabel): PairingSession {
        val current = store.pairing?.takeIf { it.labelId == label.labelId }
        // A stored pairing for another label is dropped first, so it is never resumed.
        if (store.pairing != null && current == null) store.pairing = null
        // With no match, resumeToken is null and a new pairing starts.
        val session = pair(label, current?.session?.pairingToken)
        store.pairing = StoredPairing(labelId = label.labelId, session = session)
        return session
    }

    /** Abandonne l'appairage en cours. */
    fun clear() {
        store.pairing = null
    }
}
