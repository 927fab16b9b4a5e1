/*
 * Runs a block and clears the busy flag and message on success; any Exception goes to fail
 * instead.
 */
package fr.alvoro.installer

import kotlinx.coroutines.flow.update

/** Exécute une action puis lève l'état « occupé » ; les erreurs passent par `fail`. */
internal suspend fun InstallerViewModel.work(block: suspend () -> Unit) {
    try {
        block()
        _ui.update { it.copy(busy = false, message = null) }
    } catch (e: Exception) {
        fail(e)
    }
}
