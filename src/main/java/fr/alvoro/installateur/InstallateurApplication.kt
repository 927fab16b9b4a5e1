/*
 * Sets the assistant server address through ServerDefaults.configure in onCreate, before any
 * activity of the app runs.
 */
package fr.alvoro.installateur

import android.app.Application

import fr.alvoro.core.ServerDefaults

/** L'app installateur : fixe l'adresse de l'assistant au démarrage. */
class InstallateurApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ServerDefaults.configure("https://assistant.maison-exemple.example")
    }
}
