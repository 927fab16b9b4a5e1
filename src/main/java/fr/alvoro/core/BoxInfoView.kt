/*
 * Reads the box's INFO characteristic: whether it takes a new Wi-Fi network as is, or only after
 * a challenge authorized by the server.
 */
package fr.alvoro.core

import org.json.JSONObject

/** Ce que le boîtier dit de lui-même : configurable tel quel, ou reconfigurable après un défi. */
data class BoxInfoView(val configurable: Boolean, val reconfigurable: Boolean) {
    companion object {
        /** A missing flag reads as false. */
        fun parse(json: JSONObject): BoxInfoView =
            BoxInfoView(json.optBoolean("configurable"), json.optBoolean("reconfigurable"))
    }
}
