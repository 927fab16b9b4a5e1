/*
 * Sends a free-form action with a JSON payload. JSONObject throws before anything is sent if the
 * payload text is not valid JSON.
 */
package fr.alvoro.aidant

import fr.alvoro.creator.CreatorApi

import org.json.JSONObject

/** Envoie une commande « littérale » avec un payload JSON libre. */
suspend fun sendRawSensorCommand(
    client: CreatorApi,
    sensorId: String,
    action: String,
    payload: String
): String {
    client.rawSensorCommand(sensorId, action, JSONObject(payload))
    return "Commande envoyée."
}
