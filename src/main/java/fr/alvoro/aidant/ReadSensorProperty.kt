/*
 * Asks the box for a live read of one sensor property and returns a French note to show; the value
 * read is not returned here.
 */
package fr.alvoro.aidant

import fr.alvoro.creator.CreatorApi
import fr.alvoro.creator.ExposedProperty

/** Demande la lecture live d'une propriété ; la réponse arrive plus tard. */
suspend fun readSensorProperty(
    client: CreatorApi,
    sensorId: String,
    property: ExposedProperty
): String {
    client.readSensor(sensorId, property.property)
    return "Demande envoyée. Un capteur sur pile peut ne répondre qu'à son prochain réveil."
}
