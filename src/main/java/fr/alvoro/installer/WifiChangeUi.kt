package fr.alvoro.installer

import fr.alvoro.core.WifiNetworkInfo
import fr.alvoro.core.WifiState

/** Modification du Wi‑Fi d'une box. */
data class WifiChangeUi(
    val labelId: String,
    val householdId: String? = null,
    val networks: List<WifiNetworkInfo>? = null,
    val result: WifiState? = null,
)
