/*
 * Lists the colour themes the user can pick, each with a key for matching and a label and hint for
 * display.
 */
package fr.alvoro.core

/**
 * Les thèmes de couleur proposés, identifiés par une clé stable.
 * [CLASSIQUE] est le défaut. Les autres sont des palettes complètes (clair + sombre).
 */
enum class HaaPalette(val key: String, val label: String, val hint: String) {
    CLASSIQUE("classique", "Classique", "Bleu, comme l'add-on Home Assistant"),
    ARDOISE("ardoise", "Ardoise", "Gris bleuté et ambre, sobre"),
    FORET("foret", "Forêt", "Vert profond et laiton"),
    SABLE("sable", "Sable", "Tons chauds et terracotta"),
    MINUIT("minuit", "Minuit", "Noir profond et violet");

    /**
     * Keys are compared exactly, so a null key or one with different case falls back to CLASSIQUE;
     * for example, of("Foret") returns CLASSIQUE.
     */
    companion object {
        /** Clé inconnue ou absente : on retombe sur le défaut. */
        fun of(key: String?): HaaPalette = entries.firstOrNull { it.key == key } ?: CLASSIQUE
    }
}
