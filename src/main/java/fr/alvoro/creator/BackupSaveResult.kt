/*
 * Pairs a backup status with an optional transfer, which may be null.
 */
package fr.alvoro.creator

data class BackupSaveResult(val status: BoxBackupStatus, val transfer: BackupTransfer?)
