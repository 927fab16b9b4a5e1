package fr.alvoro.aidant

/** The backup form's state. */
internal data class BackupForm(
    val destination: String,
    val schedule: String,
    val time: String,
    val password: String,
)
