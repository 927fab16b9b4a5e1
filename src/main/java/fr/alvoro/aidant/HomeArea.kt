package fr.alvoro.aidant

/** Les zones de l'accueil. */
enum class HomeArea { TASKS, SENSOR_ACTIONS, AGENDAS, MEDIA, SETTINGS, HISTORY, MY_BOX }
