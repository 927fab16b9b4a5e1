/*
 * Turns a server JSON object into a BoxOutage, filling absent optional fields with defaults
 * instead of failing.
 */
package fr.alvoro.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Panne du boîtier, détectée par le serveur (`byServer`) ou signalée par une
 * tablette. `tabletLabels` : étiquettes des tablettes concernées.
 */
data class BoxOutage(
    val id: String,
    val resolved: Boolean,
    val startedAt: Long,
    val resolvedAt: Long?,
    val byServer: Boolean,
    val reopened: Boolean,
    val tabletLabels: List<String>,
) {
    companion object {
        /**
         * Returns null for a null object, but getString still throws JSONException when the
         * identifier field is missing.
         */
        @Throws(JSONException::class)
        fun parse(json: JSONObject?): BoxOutage? = json?.let {
            // A missing tabletLabels array becomes an empty list rather than null.
            val labels = it.optJSONArray("tabletLabels") ?: JSONArray()
            // Only a state of exactly resolved counts as resolved; an absent or JSON-null
            // resolvedAt gives null.
            BoxOutage(
                id = it.getString(""),
                resolved = it.optString("state") == "resolved",
                startedAt = it.optLong("startedAt", 0),
                resolvedAt = if (it.isNull("resolvedAt")) null else it.optLong("resolvedAt"),
                byServer = it.optBoolean("byServer", false),
                reopened = it.optBoolean("reopened", false),
                tabletLabels = (0 until labels.length()).map { i -> labels.getString(i) },
            )
        }
    }
}
