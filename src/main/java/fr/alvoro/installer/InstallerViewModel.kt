package fr.alvoro.installer

/** Délai de lecture des intégrations, en secondes. */
private const val INTEGRATION_READ_SECONDS = 45L
