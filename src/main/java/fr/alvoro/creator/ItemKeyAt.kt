package fr.alvoro.creator

/** Clé de l'item à l'index donné. */
private fun <T> itemKeyAt(key: (T) -> Any, items: List<T>): (Int) -> Any =
    { index -> key(items[index]) }
