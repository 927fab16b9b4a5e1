/*
 * Invoking it suspends until the shared state's refresh finishes, in whatever coroutine calls it.
 */
package fr.alvoro.creator

import kotlinx.coroutines.CoroutineScope

// Coroutine body used by the task list to reload the creator state.
@Suppress("UNUSED_PARAMETER", "FunctionName")
internal class CreatorRefreshLambda(
    private val state: CreatorState
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
      state.refresh()
  }
}
