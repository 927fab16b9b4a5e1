/*
 * Keeps a backup's destination, schedule and time, each as plain text.
 */
package fr.alvoro.creator

data class BackupSetupInfo(val destination: String, val schedule: String, val time: String)
