package fr.alvoro.creator

/** Ce que le boîtier a décrit du disque. */
data class UsbFormatInfo(
    val device: String,
    val model: String,
    val label: String,
    val sizeBytes: Long,
)
