/*
 * Holds task creations and edits that failed to reach the box as one JSON array, read and
 * rewritten in full through UnsentStorage on every operation, so no state lives in memory between
 * calls. An entry is identified by its task id, box and aidant together. keepCreation and
 * keepUpdate add or overwrite an entry, within a limit per box and aidant. retry re-sends an entry
 * through TaskStore, then forgets it on success or records the new error on failure. An entry with
 * no base version is re-sent as a creation, and one with a version is re-sent as an update against
 * that version.
 */
package fr.alvoro.creator

import fr.alvoro.core.ApiException

import java.util.UUID
import java.util.concurrent.CancellationException

import org.json.JSONArray

/**
 * The store of «Non envoyé» tasks. Pure: no Android (persistence sits behind
 * [UnsentStorage], the choke point is [UnsentVault]).
 */
class UnsentTasks(
    private val storage: UnsentStorage,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    // A missing value (a null read), malformed JSON or a bad entry all yield an empty list rather
    // than an exception.
    private fun load(): List<UnsentTask> = runCatching {
        val raw = storage.read() ?: return emptyList()
        val array = JSONArray(raw)
        List(array.length()) { UnsentTask.fromJson(array.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    // Rewrites the whole array, and the Boolean is whatever the storage write reports.
    private fun save(all: List<UnsentTask>): Boolean =
        storage.write(JSONArray(all.map { it.toJson() }).toString())

    /** The held tasks for one aidant in one box, oldest first. */
    fun list(boxId: String, aidantId: String): List<UnsentTask> =
        load()
            .filter { it.boxId == boxId && it.aidantId == aidantId }
            .sortedBy { it.savedAt }

    /** True once this aidant holds the maximum of unsent tasks in this box. */
    fun isFull(boxId: String, aidantId: String): Boolean =
        list(boxId, aidantId).size >= UNSENT_MAX_PER_BOX_AND_AIDANT

    /**
     * Keep a failed creation under a fresh (or the task's own) id. Returns null
     * when the bound is reached or the save fails.
     */
    fun keepCreation(
        boxId: String,
        aidantId: String,
        draft: TaskDraft,
        error: String,
        now: Long,
        taskId: String? = null,
    ): UnsentTask? = keep(
        UnsentTask(
            taskId = taskId ?: newId(),
            boxId = boxId,
            aidantId = aidantId,
            baseVersion = null,
            draft = draft,
            savedAt = now,
            lastError = error,
        ),
    )

    /**
     * Keep a failed edit against the task's last known version, the version the
     * retry will send back.
     */
    fun keepUpdate(
        boxId: String,
        aidantId: String,
        existing: CreatorTask,
        draft: TaskDraft,
        error: String,
        now: Long,
    ): UnsentTask? = keep(
        UnsentTask(
            taskId = existing.id,
            boxId = boxId,
            aidantId = aidantId,
            baseVersion = existing.version,
            draft = draft,
            savedAt = now,
            lastError = error,
        ),
    )

    private fun keep(task: UnsentTask): UnsentTask? {
        val all = load()
        val replacing = all.any {
            it.taskId == task.taskId && it.boxId == task.boxId && it.aidantId == task.aidantId
        }
        // Overwriting an existing entry is allowed even at the limit: with 20 held, keeping one of
        // those ids again succeeds, while a new id returns null.
        if (!replacing && isFull(task.boxId, task.aidantId)) return null
        val kept = all.filterNot {
            it.taskId == task.taskId && it.boxId == task.boxId && it.aidantId == task.aidantId
        } + task
        return if (save(kept)) task else null
    }

    /** Forget one held task. */
    fun remove(boxId: String, aidantId: String, taskId: String) {
        save(load().filterNot {
            it.taskId == taskId && it.boxId == boxId && it.aidantId == aidantId
        })
    }

    /** Forget every held task of one aidant. */
    fun clearAidant(aidantId: String) {
        save(load().filterNot { it.aidantId == aidantId })
    }

    /** Forget every held task of one box. */
    fun clearBox(boxId: String) {
        save(load().filterNot { it.boxId == boxId })
    }

    /**
     * Re-send one held task to the box. Success forgets it. A failure keeps the
     * entry with the new message, flagged conflict on a version conflict.
     */
    suspend fun retry(task: UnsentTask, store: TaskStore): RetryResult {
        val sent = try {
            if (task.baseVersion == null) {
                store.create(task.draft, taskId = task.taskId)
            } else {
                store.update(task.taskId, task.baseVersion, task.draft)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            val message = creatorMessage(error)
            val api = error as? ApiException
            val outcome = when {
                // A 409 with the error code version_conflict is a conflict. A failure not from the
                // API, or from an unreachable box, stays unsent, and any other API error is a
                // rejection. All three outcomes keep the entry.
                api != null && api.code == 409 && api.errorCode == "version_conflict" ->
                    RetryResult.Conflict(message)
                api == null || api.unreachable -> RetryResult.StillUnsent(message)
                else -> RetryResult.Rejected(message)
            }
            // savedAt and baseVersion are kept, so the list order and the version a later retry
            // sends back do not change.
            replace(task.copy(lastError = message, conflict = outcome is RetryResult.Conflict))
            return outcome
        }
        // Reached only when the send returned without throwing.
        remove(task.boxId, task.aidantId, task.taskId)
        return RetryResult.Sent(sent)
    }

    // Unlike keep, this does not add back an entry that was already removed, and it does not check
    // the limit.
    private fun replace(task: UnsentTask) {
        save(
            load().map {
                if (it.taskId == task.taskId && it.boxId == task.boxId && it.aidantId == task.aidantId) task else it
            },
        )
    }
}
