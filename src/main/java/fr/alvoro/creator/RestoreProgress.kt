package fr.alvoro.creator

/** État de la restauration. */
data class RestoreProgress(
    val state: String,
    val message: String,
    val done: Int,
    val total: Int,
)
