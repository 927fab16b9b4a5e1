/*
 * Checks a task draft against the local task tree, then sends it to the store as a create or an
 * edit. When the store call throws and a keeper is set, the card may be kept on the phone as
 * unsent. The result then tells whether it was kept, whether the kept list is full, or whether
 * nothing could be kept. Cancellation is rethrown untouched.
 */
package fr.alvoro.creator

import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * The one place a task is checked and sent to the server.
 *
 * [tasks] supplies the local task tree, read by [check] to resolve a parent link.
 * When a send fails on the transfer, [submit] tries to keep the card on the
 * phone as non-sent through [keeper].
 */
class TaskDraftService(
    private val store: TaskStore,
    /** Null when failed sends are not kept on the phone. */
    private val keeper: UnsentKeeper? = null,
    private val tasks: () -> List<CreatorTask>,
) {
    /** The rules that hold before the form can even be sent. Empty list = valid. */
    fun check(draft: TaskDraft): List<String> {
        // `tasks()` is read fresh on each check. No link, or an id absent from the tree, gives a
        // null parent, and `problems` decides what that means.
        val parent = draft.parent?.taskId?.let { id -> tasks().firstOrNull { it.id == id } }
        return draft.problems(parent)
    }

    /**
     * Validate then send. [existing] null = creation: the create carries a
     * fresh creation id whenever a keeper is set, and the id is minted before
     * any I/O so a kept card can pass it on. [existing] non-null = edit on its
     * current version.
     */
    suspend fun submit(draft: TaskDraft, existing: CreatorTask? = null): SubmitResult {
        // Validation runs first, so an invalid draft mints no creation id and reaches no store
        // call.
        val refused = check(draft)
        if (refused.isNotEmpty()) return SubmitResult.Invalid(refused)
        // The same id goes to `store.create` and, if that fails, to `keepCreation`. A kept card
        // can therefore pass on the id the first send used.
        val creationId = if (existing == null && keeper != null) UUID.randomUUID().toString() else null
        return try {
            val saved = when {
                // An edit carries the version it was read at, along with the task id.
                existing != null -> store.update(existing.id, existing.version, draft)
                creationId != null -> store.create(draft, creationId)
                else -> store.create(draft)
            }
            SubmitResult.Saved(saved)
        } catch (e: CancellationException) {
            // Cooperative cancellation is not a send failure.
            throw e
        } catch (e: Exception) {
            // The message is built once and starts every failure text below.
            val message = creatorMessage(e)
            // Only transfer failures are kept on the phone.
            if (keeper == null || !isTransferFailure(e)) SubmitResult.Failed(message)
            else when {
                // A non-null result from `keepUpdate` means the card was kept. A null result falls
                // through to the next branches.
                existing != null &&
                    keeper.unsent.keepUpdate(
                        keeper.boxId,
                        keeper.aidantId,
                        existing,
                        draft,
                        message,
                        keeper.now(),
                    ) != null ->
                    SubmitResult.Failed(
                        "$message La tâche reste sur ton téléphone : « non envoyée », à renvoyer depuis la liste.",
                        keptOnPhone = true,
                    )
                // `creationId` is never null on this path, since the keeper is set and `existing`
                // is null.
                existing == null &&
                    keeper.unsent.keepCreation(keeper.boxId, keeper.aidantId, draft, message, keeper.now(), creationId) != null ->
                    SubmitResult.Failed(
                        "$message La tâche reste sur ton téléphone : « non envoyée », à renvoyer depuis la liste.",
                        keptOnPhone = true,
                    )
                // When the card cannot be kept either, say so plainly.
                keeper.unsent.isFull(keeper.boxId, keeper.aidantId) ->
                    SubmitResult.Failed(
                        "$message Trop de tâches non envoyées (20) : renvoie ou abandonne-en avant d'en garder une autre.",
                    )
                else ->
                    SubmitResult.Failed(
                        "$message Impossible de la garder sur le téléphone : recopie-la avant de quitter.",
                    )
            }
        }
    }
}
