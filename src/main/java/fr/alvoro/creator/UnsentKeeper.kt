package fr.alvoro.creator

/**
 * Les tâches non encore envoyées d'un box et d'un aidant.
 */
class UnsentKeeper(
    val unsent: UnsentTasks,
    val boxId: String,
    val aidantId: String,
    val now: () -> Long = System::currentTimeMillis,
) {
    /** Les tâches non envoyées du box pour cet aidant. */
    fun list(): List<UnsentTask> = unsent.list(boxId, aidantId)

}
