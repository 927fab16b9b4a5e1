/*
 * Suspending wrapper that runs the state's refresh in the caller's coroutine.
 */
package fr.alvoro.creator

private suspend fun CreatorState.refreshCreator() {
    refresh()
}
