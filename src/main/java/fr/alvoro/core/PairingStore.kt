/*
 * Gets and sets the stored pairing, which is nullable so it can be absent.
 */
package fr.alvoro.core

/** Persistance du jumelage. */
interface PairingStore {
    var pairing: StoredPairing?
}
