/*
 * Converts a link to a parent task to and from JSON. toJson writes the kind under "on", along with
 * the task id and the delay. fromJson reads the same keys back, with the delay defaulting to 0, so
 * the two functions must keep their key names in step.
 */
package fr.alvoro.creator

import org.json.JSONObject

/**
 * Lien vers une tâche parente : la tâche s'enchaîne sur une autre tâche selon [kind], après
 * un délai éventuel et/ou, pour un lien capteur, sous condition d'un capteur (présent / absent,
 * optionnellement en boucle).
 */
data class ParentLink(
    val kind: LinkKind,
    val taskId: String,
    val delayMinutes: Int = 0,
    val sensor: SensorCondition? = null,
    val loop: SensorLoop? = null,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("on", kind.key)
        .put("taskId", taskId)
        .put("delayMinutes", delayMinutes)
        .apply {
            // Sensor and loop are written only for SENSOR links, as explicit JSON null when they
            // are absent. For other kinds they are left out, so any sensor or loop set on them is
            // lost in the JSON.
            if (kind == LinkKind.SENSOR) {
                put("sensor", sensor?.toJson() ?: JSONObject.NULL)
                put("loop", loop?.toJson() ?: JSONObject.NULL)
            }
        }

    companion object {
        fun fromJson(json: JSONObject): ParentLink = ParentLink(
            kind = LinkKind.from(json.getString("on")),
            taskId = json.getString("taskId"),
            delayMinutes = json.optInt("delayMinutes", 0),
            sensor = json.objectOrNull("sensor")?.let {
                // The state string becomes a boolean, where only exactly "present" gives true and
                // any other value gives false.
                SensorCondition(it.getString("sensorId"), it.getString("state") == "present")
            },
            loop = json.objectOrNull("loop")?.let {
                SensorLoop(it.getInt("intervalMinutes"), it.getInt("maxRuns"))
            },
        )
    }
}
