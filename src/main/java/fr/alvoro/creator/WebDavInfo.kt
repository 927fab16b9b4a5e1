package fr.alvoro.creator

/** Ce que le boîtier a dit de ce WebDAV la dernière fois qu'il l'a testé. */
data class WebDavInfo(
    val url: String,
    val username: String,
    val testedAt: Long?,
    val lastError: String?,
)
