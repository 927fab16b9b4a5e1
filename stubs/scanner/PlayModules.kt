/*
 * Stands in for the Play services modules on the device, for the module install stand-in: the
 * names of the optional features installed so far in this JVM. None is there at start; an install
 * adds them, and a test may clear them to see the download again.
 */
package fr.alvoro.stubs

import java.util.concurrent.ConcurrentHashMap

object PlayModules {
    val installed: MutableSet<String> = ConcurrentHashMap.newKeySet()
}
