package fr.alvoro.installer

import fr.alvoro.core.ApiClient
import fr.alvoro.core.BoxLabel
import fr.alvoro.core.PairingSession

/** Appaire une box via le serveur. */
internal suspend fun installPairing(api: ApiClient, label: BoxLabel, token: String?): PairingSession =
    api.installPair(label, token)
