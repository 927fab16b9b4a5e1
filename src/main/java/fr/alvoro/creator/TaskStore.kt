/*
 * Saves task drafts; by default, create with a task id ignores the id and calls plain create.
 */
package fr.alvoro.creator

interface TaskStore {
    suspend fun create(draft: TaskDraft, taskId: String?): CreatorTask = create(draft)
    suspend fun create(draft: TaskDraft): CreatorTask
    suspend fun update(id: String, baseVersion: Int, draft: TaskDraft): CreatorTask
}
