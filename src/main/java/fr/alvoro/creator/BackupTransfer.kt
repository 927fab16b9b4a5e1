package fr.alvoro.creator

/** Where a transferred sauvegarde came from, how much it carried, and whether the source was emptied. */
data class BackupTransfer(val from: String, val fromLabel: String, val configs: Int, val videos: Int, val removedFromSource: Boolean)
