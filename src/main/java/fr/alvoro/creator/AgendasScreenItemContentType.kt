/*
 * Maps a list index to the content type computed for the item at that index.
 */
package fr.alvoro.creator

private class AgendasScreenItemContentType<T>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
