/*
 * Works out how the task tree is drawn from a flat list of rows in depth order. It finds the
 * vertical lines and elbow each row needs, keeps only the rows not hidden under a collapsed task,
 * and walks a task's parent chain. None of these functions change their inputs.
 */
package fr.alvoro.creator

/**
 * Mise en page de l'arbre des tâches : traits de liaison, lignes visibles
 * selon les nœuds repliés, ancêtres d'une tâche.
 *
 * Lecture pure : jamais d'écriture depuis l'affichage.
 */

// Vrai si une ligne de même profondeur suit avant de remonter au-dessus de cette profondeur.
private fun hasLaterSibling(rows: List<TreeRow>, i: Int, depth: Int): Boolean {
    // Scans forward from the row; a shallower row ends the subtree, so no later sibling exists at
    // this depth.
    for (j in i + 1 until rows.size) {
        val d = rows[j].depth
        if (d == depth) return true
        if (d < depth) return false
    }
    return false
}

// Un trait par colonne de profondeur, plus un coude à l'embranchement.
fun treeConnectors(rows: List<TreeRow>): List<TreeConnector> =
    rows.mapIndexed { i, row ->
        if (row.depth == 0) {
            TreeConnector(emptyList(), false)
        } else {
            // Depths [0,1,2,1]: the depth-2 row gets column [true], because a depth-1 row follows,
            // and elbow false, because that row is shallower.
            TreeConnector(
                List(row.depth - 1) { column -> hasLaterSibling(rows, i, column + 1) },
                hasLaterSibling(rows, i, row.depth),
            )
        }
    }

/** Les lignes à afficher : les descendants d'une tâche repliée sont masqués. */
fun visibleRows(rows: List<TreeRow>, collapsed: Set<String>): List<TreeRow> {
    val shown = mutableListOf<TreeRow>()
    var hideBelow: Int? = null
    for (row in rows) {
        val limit = hideBelow
        if (limit != null) {
            // Depths [0 collapsed,1,2,0] show only rows 0 and 3: the first row at the same or a
            // shallower depth ends hiding, and it may start hiding again.
            if (row.depth > limit) continue
            hideBelow = null
        }
        shown.add(row)
        if (row.task.id in collapsed) hideBelow = row.depth
    }
    return shown
}

/** Les identifiants des ancêtres de [id], du parent vers la racine ; s'arrête sur un cycle. */
fun ancestorsOf(tasks: List<CreatorTask>, id: String): Set<String> {
    val byId = tasks.associateBy { it.id }
    val found = mutableSetOf<String>()
    var current = byId[id]?.parentId
    // add returns false on an id already seen, which stops a cycle; an unknown parent is still
    // added, and then the loop ends.
    while (current != null && found.add(current)) {
        current = byId[current]?.parentId
    }
    return found
}
