package fr.alvoro.core

/** Un installateur bloqué par le foyer. */
data class BlockedInstaller(val installerId: String, val installerName: String)
