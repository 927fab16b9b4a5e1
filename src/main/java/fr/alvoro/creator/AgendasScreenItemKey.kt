/*
 * Maps a list index to the key computed for the item at that index.
 */
package fr.alvoro.creator

private class AgendasScreenItemKey<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
