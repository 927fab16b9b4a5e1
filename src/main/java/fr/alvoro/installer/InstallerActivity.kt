/*
 * Reuses MainActivity with installerMode on; openApp only finishes this activity.
 */
package fr.alvoro.installer

/**
 * L'app installateur : la cérémonie sur une box, en mode installateur.
 * Ouvrir l'app revient ici à fermer l'activité.
 */
class InstallerActivity : MainActivity() {
    override val installerMode = true
    override fun openApp() { finish() }
}
