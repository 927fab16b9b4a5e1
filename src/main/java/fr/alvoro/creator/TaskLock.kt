/*
 * Records who holds a task lock and when it expires.
 */
package fr.alvoro.creator

data class TaskLock(val holder: String, val expiresAt: Long)
