/*
 * Parses a JSON diagnostic payload into a report and keeps the checks in array order.
 */
package fr.alvoro.core

import org.json.JSONArray
import org.json.JSONObject

/** Résultat agrégé du diagnostic : ok global + liste ordonnée de contrôles. */
data class DiagnosticReport(val ok: Boolean, val checks: List<DiagnosticCheck>) {
    companion object {
        fun parse(json: JSONObject): DiagnosticReport {
            // A missing checks array gives an empty list.
            val arr = json.optJSONArray("checks") ?: JSONArray()
            val list = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing id throws; other missing fields become empty strings or false.
                DiagnosticCheck(o.getString("id"), o.optString("label"), o.optBoolean("ok"), o.optString("detail"), o.optString("level"))
            }
            return DiagnosticReport(json.optBoolean("ok"), list)
        }
    }
}
