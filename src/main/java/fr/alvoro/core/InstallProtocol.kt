package fr.alvoro.core

import org.json.JSONObject

/**
 * Contrat de l'app d'installation : UUID du service et des caractéristiques,
 * et messages JSON écrits vers le boîtier.
 */
object InstallProtocol {
    /** Nom d'annonce attendu pour un étiquettage : "HAA-&lt;LABEL&gt;". */
    fun advertisedName(labelId: String): String = "HAA-" + BoxLabel.normalize(labelId)

    /** UUID du service d'installation. */
    const val SERVICE = "a4c20000-6f0e-4c1b-9d52-4841415f0001"
    /** INFO. */
    const val INFO = "a4c20001-6f0e-4c1b-9d52-4841415f0001"
    /** WIFI_SCAN. */
    const val WIFI_SCAN = "a4c20002-6f0e-4c1b-9d52-4841415f0001"
    /** WIFI_CONFIG. */
    const val WIFI_CONFIG = "a4c20003-6f0e-4c1b-9d52-4841415f0001"
    /** WIFI_STATUS. */
    const val WIFI_STATUS = "a4c20004-6f0e-4c1b-9d52-4841415f0001"
    /** DIAGNOSTIC. */
    const val DIAGNOSTIC = "a4c20005-6f0e-4c1b-9d52-4841415f0001"
    /** WIFI_CHALLENGE : défi à signer. */
    const val WIFI_CHALLENGE = "a4c20006-6f0e-4c1b-9d52-4841415f0001"
    /** WIFI_AUTHORIZE : autorisation signée. */
    const val WIFI_AUTHORIZE = "a4c20007-6f0e-4c1b-9d52-4841415f0001"
    /** TIME : {epochMs} synchro horloge. */
    const val TIME = "a4c20008-6f0e-4c1b-9d52-4841415f0001"

    /** TIME = JSON {epochMs} (ms epoch). */
    fun timeMessage(epochMs: Long): ByteArray =
        JSONObject().put("epochMs", epochMs).toString().toByteArray(Charsets.UTF_8)

    /** CONFIG = JSON {ssid,password}. */
    fun wifiConfigMessage(ssid: String, password: String?): ByteArray =
        JSONObject().put("ssid", ssid).put("password", password ?: JSONObject.NULL)
            .toString().toByteArray(Charsets.UTF_8)
}
