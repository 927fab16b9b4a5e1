/*
 * Turns a flat task list into depth-ordered rows for display. buildTree walks each root
 * depth-first and nests triggered tasks under their trigger. It labels each row with linkLabel,
 * which uses formatDelay for any delay. descendantsOf gathers a subtree, and splitSensorActions
 * uses it to move every sensor-scheduled task, plus its subtree, into a second list.
 */
package fr.alvoro.creator

/** Libellé lisible d'une condition de liaison déclenchante (durée incluse si non immédiate). */
fun linkLabel(link: ParentLink): String {
    val base = when (link.kind) {
        LinkKind.SENSOR -> {
            val id = link.sensor?.sensorId.orEmpty()
            // Only an explicit present == false gives "absent"; a missing sensor or a null flag
            // reads as present.
            val what = if (link.sensor == null || link.sensor.present != false) "présent" else "absent"
            "Capteur $id $what".trim()
        }
        else -> link.kind.label
    }
    // A delay of zero or less adds nothing; 90 gives "… · +1 h 30".
    return if (link.delayMinutes > 0) "$base · +${formatDelay(link.delayMinutes)}" else base
}

/** Durée compacte : « 45 min », « 2 h », « 1 h 30 ». */
fun formatDelay(minutes: Int): String = when {
    minutes % 60 == 0 && minutes >= 60 -> "${minutes / 60} h"
    // Minutes are not zero-padded, so 65 gives "1 h 5".
    minutes > 60 -> "${minutes / 60} h ${minutes % 60}"
    else -> "$minutes min"
}

/**
 * Construit l'arbre à partir d'une liste plate de tâches : les déclenchées imbriquées sous leur
 * déclenchante (en profondeur), les autres à la racine triées par heure puis titre. Les tâches
 * non rattachées (parent absent de la liste) sont montrées à la racine. On ne boucle jamais :
 * une tâche visitée n'est pas reparcourue.
 */
fun buildTree(tasks: List<CreatorTask>): List<TreeRow> {
    val byParent = tasks.filter { it.parentId != null }.groupBy { it.parentId!! }
    val ids = tasks.map { it.id }.toSet()
    // Tasks with no schedule time sort after all timed ones through "99:99".
    val roots = tasks
        .filter { it.parentId == null }
        .sortedWith(compareBy({ it.draft.schedule?.time ?: "99:99" }, { it.title.lowercase() }))
    // Tâches dont le parent n'est pas dans la liste : on les remonte à la racine plutôt que de les perdre.
    val orphans = tasks
        .filter { it.parentId != null && it.parentId !in ids }
        .sortedWith(compareBy { it.title.lowercase() })

    val out = mutableListOf<TreeRow>()
    val visited = mutableSetOf<String>()

    // Children are ordered by trigger delay, with a missing parent link counting as 0, then by
    // title; each level adds one to depth.
    fun visit(task: CreatorTask, depth: Int) {
        // A false return from add stops repeats, so a task reached twice or through a cycle yields
        // one row only.
        if (!visited.add(task.id)) return
        out += TreeRow(task, depth, task.draft.parent?.let(::linkLabel))
        (byParent[task.id] ?: emptyList())
            .sortedWith(compareBy({ it.draft.parent?.delayMinutes ?: 0 }, { it.title.lowercase() }))
            .forEach { visit(it, depth + 1) }
    }

    (roots + orphans).forEach { visit(it, 0) }
    // Par sécurité (cycle sans racine), les tâches encore non visitées sont ajoutées à la fin.
    tasks.filterNot { it.id in visited }
        .sortedWith(compareBy { it.title.lowercase() })
        .forEach { visit(it, 0) }
    return out
}

/** Descendants directs/indirects d'une tâche. */
fun descendantsOf(tasks: List<CreatorTask>, rootId: String): List<CreatorTask> {
    // Root tasks group under the null key; collect places each child after its own descendants,
    // and rootId itself is left out. A task already reached is not walked again, so a parent
    // cycle ends.
    val byParent = tasks.groupBy { it.parentId }
    val reached = mutableSetOf(rootId)
    fun collect(id: String): List<CreatorTask> =
        (byParent[id] ?: emptyList()).filter { reached.add(it.id) }.flatMap { collect(it.id) + it }
    return collect(rootId)
}

val CreatorTask.isSensorAction: Boolean
    get() = draft.schedule is Schedule.Sensor

/**
 * Sépare les tâches en (normales, déclenchées par capteur) : une action capteur et tout son
 * sous-arbre vont dans la seconde liste.
 */
fun splitSensorActions(tasks: List<CreatorTask>): Pair<List<CreatorTask>, List<CreatorTask>> {
    // The set keeps a task under several sensor actions from counting twice.
    val sensorIds = tasks.filter { it.isSensorAction }
        .flatMap { listOf(it.id) + descendantsOf(tasks, it.id).map { d -> d.id } }
        .toSet()
    return tasks.partition { it.id !in sensorIds }.let { (normal, sensor) -> normal to sensor }
}
