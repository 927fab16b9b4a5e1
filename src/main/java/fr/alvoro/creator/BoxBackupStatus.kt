package fr.alvoro.creator

/** Sauvegarde state: [configured] tells whether a backup is set up, [last] is the latest run and
 *  [setup] its settings. [unprotected] defaults to false. */
data class BoxBackupStatus(
    val configured: Boolean,
    val severity: Int,
    val message: String,
    val last: BackupLast?,
    val setup: BackupSetupInfo?,
    val passwordSet: Boolean,
    val remindersOff: Boolean,
    val unprotected: Boolean = false,
)
