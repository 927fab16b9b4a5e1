/*
 * Refreshes state, then calls onDone only after refresh returns.
 */
package fr.alvoro.creator

internal suspend fun refreshThenDone(state: CreatorState, onDone: () -> Unit) {
    state.refresh()
    onDone()
}
