/*
 * Turns a JSON snapshot of the waiting room into lists of aidants and tablets, with lookups by id.
 * parse reads the "aidants" and "tablets" arrays separately, with one entry per element. A missing
 * array gives an empty list. An element that is not an object, or that has no "id", makes
 * getJSONObject or getString throw JSONException and aborts the whole parse.
 */
package fr.alvoro.core

import org.json.JSONObject

data class WaitingRoomView(val aidants: List<WaitingAidant>, val tablets: List<WaitingTablet>) {

    /**
     * Linear scan that returns the first match. With duplicate ids, later entries are never
     * returned, and an unknown id gives null.
     */
    fun aidant(id: String): WaitingAidant? = aidants.firstOrNull { it.id == id }

    fun tablet(id: String): WaitingTablet? = tablets.firstOrNull { it.id == id }

    companion object {
        fun parse(json: JSONObject): WaitingRoomView {
            val aidants = json.optJSONArray("aidants")?.let { a ->
                buildList(a.length()) {
                    for (i in 0 until a.length()) {
                        val obj = a.getJSONObject(i)
                        add(
                            WaitingAidant(
                                id = obj.getString("id"),
                                displayName = obj.optString("displayName", obj.getString("id")),
                                online = obj.optBoolean("online", false),
                                inCall = obj.optBoolean("inCall", false),
                                reachable = obj.optBoolean("reachable", false),
                            )
                        )
                    }
                }
            } ?: emptyList()
            val tablets = json.optJSONArray("tablets")?.let { t ->
                buildList(t.length()) {
                    for (i in 0 until t.length()) {
                        val obj = t.getJSONObject(i)
                        add(
                            WaitingTablet(
                                id = obj.getString("id"),
                                label = obj.optString("label", obj.getString("id")),
                                online = obj.optBoolean("online", false),
                                inCall = obj.optBoolean("inCall", false),
                            )
                        )
                    }
                }
            } ?: emptyList()
            return WaitingRoomView(aidants, tablets)
        }
    }
}
