/*
 * Builds and decodes the JSON payloads used in the Wi-Fi steps of installation, and turns a failed
 * join into a message for the user. parseWifiChallenge pulls out the nonce that has to be signed,
 * and wifiAuthorizeMessage wraps the resulting authorization as UTF-8 JSON bytes.
 * parseWifiNetworks decodes the scan result with the strongest signal first. explain joins a cause
 * prefix to advice(), and both look at the numeric nmReason before the textual reason.
 */
@file:JvmName("InstallProtocolKt")

package fr.alvoro.core

import org.json.JSONArray
import org.json.JSONObject

/** Défi Wi-Fi signé : le nonce à signer. */
fun parseWifiChallenge(json: JSONObject): String = json.getString("nonce")

/** Autorisation Wi-Fi signée pour WIFI_AUTHORIZE — JSON {authorization}. */
fun wifiAuthorizeMessage(authorization: String): ByteArray =
    JSONObject().put("authorization", authorization).toString().toByteArray(Charsets.UTF_8)

/** Décode la liste des réseaux Wi-Fi (triage par signal décroissant). */
fun parseWifiNetworks(array: JSONArray): List<WifiNetworkInfo> =
    (0 until array.length()).map { i ->
        val n = array.getJSONObject(i)
        // A missing ssid throws JSONException. A missing signal becomes 0 and a missing secured
        // becomes false. The sort is stable, so networks with equal signal keep the order of the
        // array.
        WifiNetworkInfo(
            ssid = n.getString("ssid"),
            signal = n.optInt("signal"),
            secured = n.optBoolean("secured"),
        )
    }.sortedByDescending { it.signal }

/** Libellé lisible d'un code cause NetworkManager. */
fun nmReasonLabel(code: Int): String = when (code) {
    // Any code not listed here falls back to the generic label.
    4 -> "configuration refusée par NetworkManager"
    5 -> "aucune adresse IP obtenue (DHCP)"
    7 -> "mot de passe manquant ou refusé"
    8 -> "déconnecté par wpa_supplicant (mot de passe probablement refusé)"
    9 -> "configuration refusée par wpa_supplicant"
    10 -> "wpa_supplicant en échec"
    11 -> "wpa_supplicant sans réponse"
    53 -> "réseau introuvable"
    else -> "échec NetworkManager"
}

/** Explication lisible d'un échec de jonction : ce qui s'est passé,
 *  la cause probable et quoi faire. */
fun WifiState.Failed.explain(): String {
    // The branches are checked in order, so a non-null nmReason always wins over reason. For
    // example, nmReason 7 gives "…mot de passe manquant ou refusé (code NM 7)".
    val prefix = when {
        nmReason != null -> "Échec en rejoignant « $ssid » : ${nmReasonLabel(nmReason)} (code NM $nmReason)"
        reason == "wrong_password" -> "Mot de passe refusé par « $ssid »"
        reason == "not_found" -> "Réseau « $ssid » introuvable"
        reason == "timeout" -> "Délai dépassé en rejoignant « $ssid »"
        else -> "Échec en rejoignant « $ssid »"
    }
    // Example: nmReason null and reason "timeout" give the delay prefix followed by the timeout
    // advice.
    return "$prefix. ${advice()}"
}

private fun WifiState.Failed.advice(): String = when {
    // The first matching branch wins, so nmReason 8 with reason "not_found" still gets the
    // password advice.
    nmReason == 7 || nmReason == 8 || (nmReason == null && reason == "wrong_password") ->
        "Vérifie le mot de passe du Wi-Fi : majuscules, chiffres et caractères spéciaux comptent. " +
            "Le plus sûr est de scanner le QR de partage de ta box."
    nmReason == 5 ->
        "Le boîtier a rejoint le Wi-Fi mais la box ne lui a pas donné d'adresse : redémarre la box, puis réessaie."
    // Unlike the password branch, reason "not_found" matches here even when nmReason is set, as
    // long as no earlier code matched.
    nmReason == 53 || reason == "not_found" ->
        "Rapproche le boîtier de la box et vérifie le nom du réseau (un réseau masqué n'apparaît pas)."
    // A null nmReason is never in the set, so only reason "wifi_error" can reach this branch
    // without a code.
    nmReason in setOf(4, 9, 10, 11) || reason == "wifi_error" ->
        "Le mot de passe n'est pas en cause : le Wi-Fi du boîtier a rencontré une erreur. Débranche et rebranche le boîtier, puis réessaie. Si ça recommence, la box est peut-être en WPA3 seul : active le mode WPA2/WPA3 dans ses réglages."
    reason == "timeout" ->
        "Le boîtier n'a pas eu de réponse à temps : rapproche-le de la box et réessaie."
    else -> "Réessaie ; si ça recommence, contacte ton installateur et donne-lui le code affiché."
}
