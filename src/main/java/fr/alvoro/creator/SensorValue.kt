package fr.alvoro.creator

// Dernière valeur d'un capteur pour une propriété.
// `at` est l'epoch-ms de relevé.
data class SensorValue(
    val property: String,
    val value: String,
    val at: Long
)
