/*
 * Trashes current's media, passing detach on; current must be a MediaAction.Delete, or the cast
 * throws.
 */
package fr.alvoro.creator

internal suspend fun trashMediaAction(api: CreatorApi, current: MediaAction?, detach: Boolean) {
    api.trashMedia((current as MediaAction.Delete).media.id, detach)
}
