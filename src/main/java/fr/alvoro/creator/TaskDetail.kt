package fr.alvoro.creator

/** A task with its lock and its last run, enough to edit it. */
data class TaskDetail(
    val task: CreatorTask,
    /** Absent when there is no lock. */
    val lock: TaskLock?,
    /** Absent when there is no recorded run. */
    val lastRun: LastRun?,
)
