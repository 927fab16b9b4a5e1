/*
 * Renames current's media; current must be a MediaAction.Rename, or the cast throws.
 */
package fr.alvoro.creator

internal suspend fun renameMediaAction(api: CreatorApi, current: MediaAction?, name: String) {
    api.renameMedia((current as MediaAction.Rename).media.id, name)
}
