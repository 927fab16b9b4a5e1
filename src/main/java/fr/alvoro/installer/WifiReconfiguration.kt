/*
 * Drives Wi-Fi setup through one shared BoxLink: open connects by label, and when the box reports
 * itself not configurable but reconfigurable, it reads a nonce and passes it to the caller's
 * authorize callback. It then writes the returned token back, sends the injected clock's time and
 * returns a first scan. scan and join reuse the connection that open made, so open must run first.
 */
package fr.alvoro.installer

import fr.alvoro.core.BoxInfoView
import fr.alvoro.core.InstallProtocol
import fr.alvoro.core.WifiAuthorization
import fr.alvoro.core.WifiNetworkInfo
import fr.alvoro.core.WifiState
import fr.alvoro.core.parseWifiChallenge
import fr.alvoro.core.parseWifiNetworks
import fr.alvoro.core.wifiAuthorizeMessage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reconfigures the Wi-Fi of a box over a [BoxLink]: reads its state, authorizes the change when
 * needed, sends the time, then lists and joins networks. The message formats live in
 * [InstallProtocol].
 */
class WifiReconfiguration(
    private val link: BoxLink,
    private val now: () -> Long = System::currentTimeMillis,
) {
    suspend fun open(
        labelId: String,
        authorize: suspend (nonce: String) -> WifiAuthorization,
    ): List<WifiNetworkInfo> {
        link.connect(labelId)

        val info =
            BoxInfoView.parse(
                JSONObject(String(link.read(InstallProtocol.INFO), Charsets.UTF_8)),
            )
        // A configurable box skips the challenge entirely and goes straight to sending the time.
        if (!info.configurable) {
            // A box that is no longer configurable must answer a challenge before accepting a new network.
            if (!info.reconfigurable) {
                // Reached when neither flag is set; the callback is never invoked in that case.
                throw BoxLinkException(
                    "Le boîtier est encore connecté à son ancien réseau : débranche-le puis " +
                        "rebranche-le, et réessaie quand il l'a perdu (environ 5 minutes).",
                )
            }
            val nonce =
                parseWifiChallenge(
                    JSONObject(
                        String(
                            link.read(InstallProtocol.WIFI_CHALLENGE),
                            Charsets.UTF_8,
                        ),
                    ),
                )
            // Only the token field of the returned authorization is sent to the box.
            link.write(
                InstallProtocol.WIFI_AUTHORIZE,
                wifiAuthorizeMessage(authorize(nonce).token),
            )
        }

        // Sent on both paths, always after any authorization write.
        link.sendTime(now)
        return scan()
    }

    suspend fun scan(): List<WifiNetworkInfo> =
        parseWifiNetworks(
            JSONArray(String(link.read(InstallProtocol.WIFI_SCAN), Charsets.UTF_8)),
        )

    suspend fun join(ssid: String, password: String?): WifiState {
        link.write(
            InstallProtocol.WIFI_CONFIG,
            InstallProtocol.wifiConfigMessage(ssid, password?.takeUnless(String::isEmpty)),
        )
        // The reply is read straight after the write, and its parsed state is returned.
        return WifiState.parse(
            JSONObject(String(link.read(InstallProtocol.WIFI_STATUS), Charsets.UTF_8)),
        )
    }
}
