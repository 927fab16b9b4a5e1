package fr.alvoro.creator

/** Type de contenu de l'item à l'index donné. */
private fun <T> itemContentTypeAt(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index -> contentType(items[index]) }

/*
 * Turns a per-item content-type function into an index-based lookup over items.
 */
internal class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
