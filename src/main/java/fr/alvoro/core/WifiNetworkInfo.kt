package fr.alvoro.core

/** Un réseau Wi-Fi : SSID, force du signal et sécurisation. */
data class WifiNetworkInfo(val ssid: String, val signal: Int, val secured: Boolean)
