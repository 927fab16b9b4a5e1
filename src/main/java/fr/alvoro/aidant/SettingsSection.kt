/*
 * Enumerates the sections of the settings screen, each carrying the emoji, title and summary shown
 * for it. The declaration order of the constants is the order in which values() returns them, the
 * order the settings screen lists them in.
 */
package fr.alvoro.aidant

/** Sections des réglages : emoji, titre et résumé. */
internal enum class SettingsSection(val emoji: String, val title: String, val summary: String) {
    ACCOUNT("👤", "Mon compte", "Nom, mot de passe, déconnexion"),
    APPEARANCE("🎨", "Apparence", "Clair ou sombre, palette de couleurs (sur cet appareil)"),
    AIDANTS("👥", "Aidants et droits", "Comptes et droits des aidants"),
    TABLETS("📟", "Tablettes", "Tablettes de la maison"),
    TASKS("🔔", "Rappels et tâches", "Fonctionnement des tâches et valeurs proposées à la création"),
    MEDIA("🎞️", "Médias", "Taille maximale et corbeille"),
    MY_BOX("📦", "Mon boîtier", "Connexion, remplacer, restaurer, libérer le boîtier"),
    BACKUP("💾", "Sauvegarde", "Destination, rythme, mot de passe, copie sur le téléphone"),
    MY_SENSORS("📡", "Mes capteurs", "Capteurs par pièce : état, batterie, ajout, désactivation"),
    MY_CAMERAS("📹", "Mes caméras", "Regarder une caméra IP, en ajouter, choisir qui la voit"),
}
