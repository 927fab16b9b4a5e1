package fr.alvoro.creator

/**
 * Un capteur de la maison, avec sa source, sa pièce éventuelle, son état
 * et ses dernières informations connues.
 */
data class BoxSensor(
    val id: String,
    val source: String,
    val name: String,
    val model: String?,
    val kind: String?,
    val roomId: String?,
    val enabled: Boolean,
    val battery: Int?,
    val lastSeen: Long?,
    val configured: Boolean,
    val state: String?,
    // Pause éventuelle du capteur, ou null.
    val pause: String? = null,
)
