package fr.alvoro.aidant

/** Les zones de l'accueil. */
internal enum class HomeArea { TASKS, SENSOR_ACTIONS, AGENDAS, MEDIA, SETTINGS }
