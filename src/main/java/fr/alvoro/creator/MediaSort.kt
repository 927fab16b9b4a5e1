/*
 * Sort orders for the media list, each with its display label.
 */
package fr.alvoro.creator

/** Ordres de la liste des médias. */
enum class MediaSort(val label: String) {
    RECENT("Récents"),
    NAME("Nom"),
    SIZE("Taille"),
    ;
}
