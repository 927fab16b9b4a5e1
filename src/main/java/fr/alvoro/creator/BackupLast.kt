/*
 * Holds one backup run's outcome: its time, success flag, video counts and problem messages.
 */
package fr.alvoro.creator

data class BackupLast(val at: Long, val ok: Boolean, val videosCopied: Int, val videosRemoved: Int, val problems: List<String>)
