/*
 * Sends one setting to a sensor through CreatorApi and returns a French confirmation. A
 * detection-check reminder is added when the reply reports affectsDetection.
 */
package fr.alvoro.aidant

import fr.alvoro.creator.CreatorApi
import fr.alvoro.creator.ExposedProperty

/** Envoie une commande de réglage et dit si ça touche à la détection. */
suspend fun commandSensorProperty(
    client: CreatorApi,
    sensorId: String,
    property: ExposedProperty,
    value: Any
): String {
    val sent = client.commandSensor(sensorId, property.property, value)
    return if (sent.affectsDetection)
        "Réglage envoyé. Vérifie que le capteur détecte toujours bien."
    else
        "Réglage envoyé."
}
