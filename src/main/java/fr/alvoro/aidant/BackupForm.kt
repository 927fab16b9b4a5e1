package fr.alvoro.aidant

/** The backup form's state. */
data class BackupForm(
    val destination: String,
    val schedule: String,
    val time: String,
    val password: String,
)
