/*
 * Models when a task runs and converts it to and from JSON objects keyed by a "type" string.
 * toJson writes the "type" field that fromJson dispatches on, so the two must stay in step.
 * Optional fields are written as JSON null and read back as Kotlin null.
 */
package fr.alvoro.creator

import org.json.JSONArray
import org.json.JSONObject

/**
 * Planification d'une tâche.
 *
 * - [Once] : une seule fois, à la [date] indiquée ;
 * - [Daily] : certains [days], à [time] ; [from]/[until] bornent éventuellement la période ;
 * - [Sensor] : déclenchée selon une condition de capteur.
 */
sealed interface Schedule {
    /** Heure de la planification ; pour Sensor, celle du déclencheur. */
    val time: String

    data class Once(val date: String, override val time: String) : Schedule
    data class Daily(
        val days: Set<Int>,
        override val time: String,
        val from: String? = null,
        val until: String? = null,
    ) : Schedule
    data class Sensor(
        val sensor: SensorCondition,
        val trigger: SensorTrigger,
        val loop: SensorLoop? = null,
    ) : Schedule {
        override val time: String get() = trigger.time
    }

    /**
     * Days are sorted so equal sets give the same array, and a Sensor's trigger is stored under
     * the key "when", not "trigger".
     */
    fun toJson(): JSONObject = when (this) {
        is Once -> JSONObject()
            .put("type", "once")
            .put("date", date)
            .put("time", time)
        is Daily -> JSONObject()
            .put("type", "daily")
            .put("days", JSONArray(days.sorted()))
            .put("time", time)
            .put("from", from ?: JSONObject.NULL)
            .put("until", until ?: JSONObject.NULL)
        is Sensor -> JSONObject()
            .put("type", "sensor")
            .put("sensor", sensor.toJson())
            .put("when", trigger.toJson())
            .put("loop", loop?.toJson() ?: JSONObject.NULL)
    }

    companion object {
        fun fromJson(json: JSONObject): Schedule {
            // Any type string other than "once" or "sensor" is parsed as Daily.
            return when (json.getString("type")) {
                "once" -> Once(date = json.getString("date"), time = json.getString("time"))
                "sensor" -> Sensor(
                    sensor = SensorCondition.fromJson(json.getJSONObject("sensor")),
                    trigger = SensorTrigger.fromJson(json.getJSONObject("when")),
                    loop = json.objectOrNull("loop")?.let(SensorLoop::fromJson),
                )
                else -> Daily(
                    days = json.optJSONArray("days").toIntSet(),
                    time = json.getString("time"),
                    from = if (json.isNull("from")) null else json.optString("from").ifBlank { null },
                    until = if (json.isNull("until")) null else json.optString("until").ifBlank { null },
                )
            }
        }
    }
}
