/*
 * Returns the app to its launch screen after clearing the saved role.
 */
package fr.alvoro.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent

/**
 * Oublie le rôle choisi, relance l'écran de lancement de l'app dans une tâche
 * neuve, puis ferme l'activité d'où vient l'appel.
 */
fun Context.backToHome() {
    AppPrefs(this).role = null
    // If there is no launch intent, nothing starts, but the calling activity still finishes.
    packageManager.getLaunchIntentForPackage(packageName)?.let {
        startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
    // Unwraps ContextWrapper layers until an Activity is found; a context with no Activity
    // underneath finishes nothing.
    var c: Context? = this
    while (c is ContextWrapper) {
        if (c is Activity) {
            c.finish()
            break
        }
        c = c.baseContext
    }
}
