/*
 * Each trigger case is written to a JSONObject tagged by a "kind" string, and fromJson dispatches
 * on that tag to rebuild the same subtype. Optional fields are written as explicit JSON null
 * rather than left out. When Daily is read back, a missing, null or blank window bound is treated
 * the same way. An Event's nested loop goes through SensorLoop's own toJson and fromJson.
 */
package fr.alvoro.creator

import org.json.JSONArray
import org.json.JSONObject

// Déclencheur d'un onglet : récurrence hebdomadaire (Daily), occurrence
// unique (Once) ou plage récurrente (Event). Sérialisé en
// org.json.JSONObject ; fromJson reconstruit la même forme.
//   • Daily : jours de semaine + heure unique, avec fenêtre optionnelle
//     from/until ("HH:MM", null = pas de fenêtre).
//   • Once  : une occurrence précise, date + heure.
//   • Event : jours de semaine + plage fromTime/untilTime, boucle optionnelle.

sealed interface SensorTrigger {
    // Heure HH:MM du déclencheur ; pour un Event, la borne de début.
    val time: String

    /**
     * Days are sorted before writing, so the set {5, 1, 3} always serializes as [1, 3, 5],
     * whatever the set's iteration order.
     */
    fun toJson(): JSONObject = when (this) {
        is Daily -> JSONObject()
            .put("kind", "daily")
            .put("days", JSONArray(days.sorted()))
            .put("time", time)
            // null → JSON null.
            .put("from", from ?: JSONObject.NULL)
            .put("until", until ?: JSONObject.NULL)
        is Once -> JSONObject()
            .put("kind", "once")
            .put("date", date)
            .put("time", time)
        is Event -> JSONObject()
            .put("kind", "event")
            .put("days", JSONArray(days.sorted()))
            .put("from", fromTime)
            .put("until", untilTime)
            // null → JSON null.
            .put("repeat", repeat?.toJson() ?: JSONObject.NULL)
    }
    data class Daily(
        val days: Set<Int>,
        override val time: String,
        // Bornes de fenêtre "HH:MM" ; null/null = créneau unique.
        val from: String? = null,
        val until: String? = null
    ) : SensorTrigger

    // Récurrence jour × plage horaire, sans borne d'occurrence.
    // fromTime/untilTime sont des "HH:MM" ; par défaut la journée entière.
    // `repeat` : boucle à l'intérieur de la plage, null = pas de boucle.
    data class Event(
        val days: Set<Int>,
        val fromTime: String = EVENT_DAY_START,
        val untilTime: String = EVENT_DAY_END,
        val repeat: SensorLoop? = null
    ) : SensorTrigger {
        /**
         * An Event stores no separate time, so it returns its start bound; an Event built with the
         * defaults reports "00:00".
         */
        override val time: String get() = fromTime
    }
    data class Once(val date: String, override val time: String) : SensorTrigger

    companion object {
        // Plage pleine journée d'un Event.
        const val EVENT_DAY_START = "00:00"
        const val EVENT_DAY_END = "23:59"

        // Tout "kind" autre que "once" ou "event" est lu comme un Daily.
        fun fromJson(json: JSONObject): SensorTrigger {
            // getString throws when "kind" is missing, so an object without a tag fails here
            // instead of falling through to Daily.
            return if (json.getString("kind") == "once") {
                Once(
                    date = json.getString("date"),
                    time = json.getString("time")
                )
            } else if (json.getString("kind") == "event") {
                // Absent bounds fall back through optString to the full-day constants, so an Event
                // object with no "from" or "until" reads back as 00:00 to 23:59.
                Event(
                    days = json.optJSONArray("days").toIntSet(),
                    // Bornes absentes → plage pleine journée.
                    fromTime = json.optString("from", EVENT_DAY_START),
                    untilTime = json.optString("until", EVENT_DAY_END),
                    repeat = json.objectOrNull("repeat")?.let { SensorLoop.fromJson(it) }
                )
            } else {
                // Daily requires "time", and getString throws when it is absent. For the window,
                // {"from": "08:00"} keeps "08:00", while {"from": ""} and {"from": null} both
                // become null.
                Daily(
                    days = json.optJSONArray("days").toIntSet(),
                    time = json.getString("time"),
                    // isNull, pas absence seule : une clé présente à null
                    // doit valoir "pas de fenêtre" ; une valeur vide aussi.
                    from = if (json.isNull("from")) null
                    else json.optString("from").takeIf { it.isNotBlank() },
                    until = if (json.isNull("until")) null
                    else json.optString("until").takeIf { it.isNotBlank() }
                )
            }
        }
    }
}
