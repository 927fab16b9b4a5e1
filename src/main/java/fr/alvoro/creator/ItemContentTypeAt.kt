package fr.alvoro.creator

/** Type de contenu de l'item à l'index donné. */
private fun <T> itemContentTypeAt(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index -> contentType(items[index]) }
