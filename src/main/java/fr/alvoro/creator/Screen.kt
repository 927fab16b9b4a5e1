/*
 * Closed set of navigation destinations, each carrying the data its screen needs.
 */
package fr.alvoro.creator

internal sealed interface Screen {
    data object Tree : Screen
    data class Edit(val target: EditTarget) : Screen
    data class Templates(val importParent: CreatorTask?) : Screen
    data class EditEvent(val existing: CreatorEvent?) : Screen
}
