/*
 * Mutable flag, visible only in this file, telling whether a lock is held.
 */
package fr.alvoro.creator

/** Indique si un verrou est tenu. */
private class LockHolder {
    var held = false
}
