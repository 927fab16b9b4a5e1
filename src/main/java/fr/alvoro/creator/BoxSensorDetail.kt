package fr.alvoro.creator

/**
 * Détail d'un capteur tel que vu par la box : valeurs, dernier message
 * et règle de détection.
 */
data class BoxSensorDetail(
    val id: String,
    val name: String,
    val source: String,
    val vendor: String?,
    val model: String?,
    val friendlyName: String?,
    val capability: String?,
    val exposes: List<ExposedProperty>,
    val detectionProperty: String?,
    val detectionRule: String?,
    val values: List<SensorValue>,
    val lastMessage: String?,
    val lastMessageAt: Long?,
    val state: String?,
    val since: Long?
)
