/*
 * Models the Wi-Fi link state reported by the device as four variants, and turns a JSON status
 * object into one of them through parse.
 */
package fr.alvoro.core

import org.json.JSONObject

/**
 * État du lien Wi-Fi reçu depuis le device.
 *
 * Un échec porte le SSID demandé, la raison et, s'il est fourni, un code numérique (`nmReason`).
 */
sealed interface WifiState {
    data class Connecting(val ssid: String) : WifiState
    data class Connected(val ssid: String, val ip: String) : WifiState
    data class Failed(val ssid: String, val reason: String, val nmReason: Int? = null) : WifiState
    data object Disconnected : WifiState

    companion object {
        /**
         * An absent or unrecognised "state" yields Disconnected; missing string fields become
         * empty strings through optString, and nmReason stays null only when the key is absent.
         */
        fun parse(json: JSONObject): WifiState = when (json.optString("state")) {
            "connecting" -> Connecting(ssid = json.optString("ssid"))
            "connected" -> Connected(ssid = json.optString("ssid"), ip = json.optString("ip"))
            "failed" -> Failed(
                ssid = json.optString("ssid"),
                reason = json.optString("reason"),
                nmReason = if (json.has("nmReason")) json.optInt("nmReason") else null,
            )
            else -> Disconnected
        }
    }
}
