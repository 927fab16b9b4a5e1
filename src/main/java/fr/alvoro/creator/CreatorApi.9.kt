/*
 * Holds the data types for rescue checks, screen setups, backups and the box journal, along with a
 * client that talks to the box over HTTP using a bearer token fixed at construction. The backup
 * export and backup staging calls bypass the JSON helper. They build OkHttp requests by hand,
 * stream the bodies through one shared long-timeout client, and run on the IO dispatcher. Every
 * one of them turns a non-success reply into an ApiException that carries the status code and the
 * server's message. A network failure becomes an ApiException with code 0. Journal reads go
 * through JsonHttp, and each array element becomes one entry.
 */
package fr.alvoro.creator

import fr.alvoro.core.ApiException
import fr.alvoro.core.JsonHttp
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.source
import org.json.JSONObject

// Data models for rescue diagnostics, screen snapshot/setup and run history.

/** One probe shown on the rescue health page. */
data class RescueCheck(
    val key: String,
    val label: String,
    val status: String,
    val message: String,
    val action: String? = null,
)

/**
 * The defaults describe an empty report with no checks, zero errors and no frontend version.
 */
data class RescueHealth(
    val checks: List<RescueCheck> = emptyList(),
    val errors: Int = 0,
    /** Frontend build the backend serves, if reported. */
    val frontVersion: String? = null,
)

/** A screen-setup snapshot. */
data class ScreenSetup(
    val appName: String = "—",
    val duration: Long = 0L,
    val exportedAt: String = "",
    /** the snapshot's setup object. */
    val raw: JSONObject = JSONObject(),
)

/** Per-section import result of a screen setup. */
data class ImportOutcome(
    val best: Boolean = false,
    val avoid: Int = 0,
    val windows: Boolean = false,
    val polices: Boolean = false,
    /** Field -> reason for values that were dropped or clamped. */
    val warnings: Map<String, String> = emptyMap(),
    /** A viewer run was queued because one is selected. */
    val synced: Boolean = false,
    /** A viewer is currently selected, so the setup applies live. */
    val hasViewer: Boolean = false,
) {
    /**
     * Only the four section results count here, so warnings, synced or hasViewer alone leave this
     * false; for example, avoid = 0 with every flag false gives false.
     */
    val anyApplied: Boolean get() = best || avoid > 0 || windows || polices
}

// One backup (a `.db` file) stored on the box.
data class BackupItem(
    val name: String,
    val kind: String,
    val origin: String,
    val createdAt: Long,
    val sizeBytes: Long,
)

// A backup copy the box accepted in its staging zone.
data class BackupCopy(val name: String, val createdAt: Long, val schema: Int)

// One entry of the box-side journal, returned by GET /journal.
data class BoxJournalEntry(
    val id: Long,
    val at: Long,
    val kind: String,
    val runId: String?,
    val taskId: String?,
    val data: JSONObject?,
)

/** Client de l'API du boîtier ; le jeton est figé. */
class CreatorApi(
    private val token: String,
    private val http: JsonHttp,
) : TaskStore {

    /**
     * Because it sits in the companion, every CreatorApi instance shares this client and its
     * connection pool; a connection attempt still gives up after 5 seconds.
     */
    companion object {
        /** Client dédié aux sauvegardes en flux (timeouts longs). */
        private val uploadClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.MINUTES)
            .build()
    }

    /** Exporte la base et recopie le flux dans [output]. Renvoie le nombre d'octets. */
    suspend fun exportBackup(output: OutputStream): Long = withContext(Dispatchers.IO) {
        // The token is set by hand because this request does not go through JsonHttp, and the POST
        // carries an empty body.
        val request = Request.Builder()
            .url(http.base + "/backup/export")
            .header("Authorization", "Bearer $token")
            .post(ByteArray(0).toRequestBody())
            .build()
        // An IOException raised while connecting or while copying into output becomes code 0, so
        // output may already hold part of the export.
        try {
            uploadClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // An error body that is not JSON yields an empty object, so the fallback
                    // message is used, for example "Export refusé (500)".
                    val body = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrElse { JSONObject() }
                    throw ApiException(
                        response.code,
                        body.optString("message").ifEmpty { "Export refusé (${response.code})" },
                        body,
                    )
                }
                // copyTo returns the number of bytes copied, and that count becomes the function's
                // result; output is left open for the caller.
                response.body!!.byteStream().use { input -> input.copyTo(output) }
            }
        } catch (e: IOException) {
            throw ApiException(0, "Boîtier injoignable")
        }
    }

    /** Envoie une sauvegarde au boîtier (`PUT /restore/stage`, corps en flux). */
    suspend fun stageBackup(length: Long, open: () -> InputStream): BackupCopy = withContext(Dispatchers.IO) {
        // open() is called inside writeTo, so each time OkHttp writes the body it reads from a
        // fresh stream instead of a buffered copy.
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()
            // This is sent as Content-Length, so it must equal the number of bytes the stream from
            // open() yields.
            override fun contentLength() = length
            override fun writeTo(sink: BufferedSink) {
                val input = open()
                // Closing the source also closes the InputStream returned by open().
                input.source().use { source -> sink.writeAll(source) }
            }
        }
        val request = Request.Builder()
            .url(http.base + "/restore/stage")
            .header("Authorization", "Bearer $token")
            .put(body)
            .build()
        try {
            uploadClient.newCall(request).execute().use { response ->
                val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrElse { JSONObject() }
                if (!response.isSuccessful) {
                    throw ApiException(
                        response.code,
                        json.optString("message").ifEmpty { "Envoi refusé (${response.code})" },
                        json,
                    )
                }
                // A missing field falls back to an empty name, createdAt 0 or schema 0.
                BackupCopy(
                    name = json.optString("name"),
                    createdAt = json.optLong("createdAt"),
                    schema = json.optInt("schema"),
                )
            }
        } catch (e: IOException) {
            throw ApiException(0, "Boîtier injoignable")
        }
    }

    /** Journal côté boîtier (`GET /journal`). */
    suspend fun journal(
        kinds: List<String>,
        fromMs: Long? = null,
        toMs: Long? = null,
        limit: Int = 500,
    ): List<BoxJournalEntry> {
        // With kinds ["run","task"], fromMs 1000 and no toMs, this builds "kinds=" +
        // enc("run,task") + "&from=1000&limit=500". An empty kinds list leaves out the filter,
        // while limit is always sent.
        val params = buildList {
            if (kinds.isNotEmpty()) add("kinds=" + enc(kinds.joinToString(",")))
            if (fromMs != null) add("from=$fromMs")
            if (toMs != null) add("to=$toMs")
            add("limit=$limit")
        }.joinToString("&")
        val arr = http.requestArray("GET", "/journal?$params")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // id, at and kind are required, so a missing one throws. data is null when it is
            // absent or is not an object.
            BoxJournalEntry(
                id = o.getLong("id"),
                at = o.getLong("at"),
                kind = o.getString("kind"),
                runId = o.optStringOrNull("runId"),
                taskId = o.optStringOrNull("taskId"),
                data = o.optJSONObject("data"),
            )
        }
    }

}
