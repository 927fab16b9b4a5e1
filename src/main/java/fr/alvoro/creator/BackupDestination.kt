package fr.alvoro.creator

/**
 * Un emplacement de sauvegarde.
 *
 * @param id identifiant de la destination.
 * @param kind type d'emplacement.
 * @param label libellé affiché.
 * @param available vrai si la destination est accessible.
 * @param `protected` vrai si le contenu est protégé.
 * @param reason motif d'indisponibilité, quand [available] est `false`.
 * @param selected destination cochée pour la prochaine sauvegarde.
 * @param copies nombre de copies présentes sur cet emplacement.
 * @param format informations de formatage de la clé USB, le cas échéant.
 */
data class BackupDestination(
    val id: String,
    val kind: String,
    val label: String,
    val available: Boolean,
    val `protected`: Boolean,
    val reason: String?,
    val selected: Boolean,
    val copies: Int,
    val format: UsbFormatInfo? = null,
)
