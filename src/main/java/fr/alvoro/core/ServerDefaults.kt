package fr.alvoro.core

/** Adresse du serveur par défaut, fixée par l'application au démarrage. */
object ServerDefaults {
    var url: String = ""
        private set

    fun configure(url: String) {
        this.url = url.trim().trimEnd('/')
    }
}
