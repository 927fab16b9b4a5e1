/*
 * Holds pure helpers for self-update. They map the installed package to a server app id, check the
 * server's release JSON and turn it into an AppRelease, decide whether that release is newer,
 * build its download URL, choose where a partial download resumes and verify the downloaded file.
 * The AppRelease from parseRelease is the input every later step reads.
 */
package fr.alvoro.core

import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Règles de la mise à jour des applis : choix de l'appli, lecture de
 * l'annonce du serveur et vérification du fichier téléchargé.
 */
object AppUpdateRules {

    /**
     * Accepts exactly 64 hex digits in either case, and parseRelease lowercases the value so it
     * can be compared with the lowercase output of sha256.
     */
    private val SHA256 = Regex("^[0-9a-fA-F]{64}$")

    /** Identifiant de l'appli côté serveur, d'après le nom du paquet installé. */
    fun appIdFor(packageName: String): String? = when (packageName.removeSuffix(".debug")) {
        "fr.alvoro.app" -> "maison"
        "fr.alvoro.installateur" -> "installateur"
        else -> null
    }

    /** null si rien n'est publié ou si la réponse est illisible. */
    fun parseRelease(appId: String, json: JSONObject): AppRelease? {
        if (!json.optBoolean("available", false)) return null
        val code = json.optLong("versionCode", 0)
        val size = json.optLong("size", 0)
        val sha = json.optString("sha256")
        val url = json.optString("url")
        // Each field must be usable: a positive code and size, a well-formed hash, and a path
        // starting with "/" because downloadUrl appends it directly to the server URL.
        if (code <= 0 || size <= 0 || !SHA256.matches(sha) || !url.startsWith("/")) return null
        // A blank versionName falls back to the code, so versionCode 42 gives "42".
        return AppRelease(
            appId = appId,
            versionCode = code,
            versionName = json.optString("versionName").ifBlank { code.toString() },
            size = size,
            sha256 = sha.lowercase(),
            url = url,
        )
    }

    /** Compare le code de version, pas le nom. */
    fun isNewer(release: AppRelease?, installedCode: Long): Boolean =
        release != null && release.versionCode > installedCode

    /**
     * Trailing slashes on the server URL are dropped, so a server ending in "/" joined with
     * "/f.apk" has exactly one slash between them.
     */
    fun downloadUrl(serverUrl: String, release: AppRelease): String =
        serverUrl.trimEnd('/') + release.url

    /**
     * Reprend un téléchargement partiel s'il est plus court que le fichier
     * annoncé, sinon repart de zéro.
     */
    fun resumeFrom(partialLength: Long, release: AppRelease): Long =
        if (partialLength in 1 until release.size) partialLength else 0

    /** Vérifie la taille puis l'empreinte SHA-256 du fichier. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun matches(file: File, release: AppRelease): Boolean =
        file.length() == release.size && sha256(file) == release.sha256

    /**
     * Reads the file in 64 KiB chunks so a large package is never held in memory whole.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at the end of the stream, and a short read still hashes only the
                // bytes it filled.
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // "%02x" formats a negative Byte as its unsigned value, so -1 gives "ff" and the result is
        // always 64 lowercase hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Message d'erreur lisible pour l'utilisateur. */
    fun describe(error: Throwable): String = when (error) {
        is IOException -> "Téléchargement interrompu (réseau). Réessaie."
        else -> error.message ?: "Erreur inconnue"
    }
}
