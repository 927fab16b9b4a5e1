package fr.alvoro.core

/** État renvoyé par le polling d'attente d'approbation. */
sealed interface PairingPoll {
    /** En attente : réessai possible jusqu'à [expiresAt]. */
    data class Pending(val expiresAt: Long) : PairingPoll

    /** Approuvée : le jeton de tablette définitif. */
    data class Approved(val tabletId: String, val label: String, val tabletToken: String) :
        PairingPoll
}
