package fr.alvoro.creator

/** Clé de l'item à l'index donné. */
private fun <T> itemKeyAt(key: (T) -> Any, items: List<T>): (Int) -> Any =
    { index -> key(items[index]) }

/*
 * Turns a per-item key function into an index-based lookup over items.
 */
internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
