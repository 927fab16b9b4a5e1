/*
 * Sealed choice between renaming and deleting one media item.
 */
package fr.alvoro.creator

/** Action demandée sur un média. */
internal sealed interface MediaAction {
    data class Rename(val media: MediaItem) : MediaAction
    data class Delete(val media: MediaItem) : MediaAction
}
