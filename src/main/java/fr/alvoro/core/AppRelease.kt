package fr.alvoro.core

/** Une version publiée d'une appli, telle que l'annonce le serveur. */
data class AppRelease(
    val appId: String,
    val versionCode: Long,
    val versionName: String,
    val size: Long,
    val sha256: String,
    val url: String,
)
