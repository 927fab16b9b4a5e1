package fr.alvoro.core

import java.net.URI

/** Adresse du boîtier saisie ou annoncée (« 192.0.2.4:8080 », « http://boitier.local »). */
object BoxAddress {
    /** L'URL http du boîtier, sans « / » final, ou null si la saisie n'est pas une adresse. */
    fun fromInput(input: String): String? {
        val text = input.trim().trimEnd('/')
        if (text.isEmpty()) return null
        val url = if (text.contains("://")) text else "http://$text"
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        if (uri.scheme !in setOf("http", "https") || uri.host.isNullOrEmpty()) return null
        return url
    }
}
