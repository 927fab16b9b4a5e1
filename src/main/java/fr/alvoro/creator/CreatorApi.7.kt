/*
 * Wraps the box's HTTP API: most calls go through the shared JsonHttp, which takes a verb and a
 * path and returns parsed JSON that is mapped here into model objects. Media upload is the
 * exception: it builds its own OkHttp request against http.base, adds the bearer token itself and
 * runs on the IO dispatcher. The constructor token feeds both the default JsonHttp and the headers
 * built here.
 */
package fr.alvoro.creator

import fr.alvoro.core.ApiException
import fr.alvoro.core.JsonHttp
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONObject

class CreatorApi(
    private val token: String,
    private val http: JsonHttp = JsonHttp(token),
) : TaskStore {

    // ── Boîtier ────────────────────────────────────────────────────────────
    // URL du fichier d'un média.
    fun mediaFileUrl(id: String): String = "${http.base}/media/${enc(id)}/file"

    // En-tête Bearer du jeton courant.
    val authHeaders: Map<String, String>
        get() = mapOf("Authorization" to "Bearer $token")

    suspend fun tablets(): List<BoxTablet> {
        val a = http.requestArray("GET", "/tablets")
        // Entries keep server order; a missing id makes getString throw JSONException, while a
        // missing label gives "" and a missing present gives false.
        return List(a.length()) { i ->
            a.getJSONObject(i).let {
                BoxTablet(it.getString("id"), it.optString("label"), it.optBoolean("present"))
            }
        }
    }

    suspend fun escalations(): List<BoxEscalation> {
        val a = http.requestArray("GET", "/escalations")
        return List(a.length()) { i ->
            a.getJSONObject(i).let { o ->
                BoxEscalation(
                    id = o.getString("id"),
                    at = o.getLong("at"),
                    taskTitle = o.optString("taskTitle", ""),
                    tabletLabel = o.optString("tabletLabel", ""),
                    mode = o.optString("mode", "notify"),
                    state = o.optString("state", "pending"),
                    by = if (o.isNull("by")) null else o.getString("by"),
                    resolvedAt = if (o.isNull("resolvedAt")) null else o.optLong("resolvedAt").takeIf { it > 0 },
                )
            }
        }
    }

    // ── Médias ─────────────────────────────────────────────────────────────

    suspend fun mediaTasks(id: String): List<String> {
        val a = http.requestArray("GET", "/media/${enc(id)}/tasks")
        // Only each entry's title is kept, and a missing title becomes "".
        return List(a.length()) { a.getJSONObject(it).optString("title", "") }
    }

    suspend fun trashMedia(id: String, detach: Boolean = false) {
        // With detach true the path gets ?detach=1; otherwise the bare path is sent.
        http.request("DELETE", "/media/${enc(id)}${if (detach) "?detach=1" else ""}")
    }

    // Envoi d'un média : le corps est streamé depuis [open] (pas chargé en
    // mémoire). onProgress reçoit les octets CUMULÉS. Si l'envoi échoue CÔTÉ
    // RÉSEAU, on remonte une ApiException 0 plutôt que l'exception OkHttp.
    suspend fun uploadMedia(
        mime: String,
        filename: String,
        length: Long,
        onProgress: (Long) -> Unit = {},
        open: () -> InputStream,
    ): MediaItem = withContext(Dispatchers.IO) {
        val body = object : RequestBody() {
            override fun contentType() = mime.toMediaTypeOrNull()

            // The caller's length is announced as-is, so open() must yield exactly that many
            // bytes.
            override fun contentLength() = length

            override fun writeTo(sink: BufferedSink) {
                // Every writeTo call reopens the source through open(), so sent and the reported
                // progress restart from 0 each time.
                open().use { input ->
                    val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                    var sent = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        sink.write(buf, 0, n)
                        sent += n
                        // Progress is cumulative, so two reads of 8192 and 100 bytes report 8192,
                        // then 8292.
                        onProgress(sent)
                    }
                }
            }
        }
        val req = Request.Builder().url("${http.base}/media")
            .header("Authorization", "Bearer $token")
            .header("x-filename", enc(filename).replace("+", "%20"))
            .post(body).build()
        try {
            // execute() blocks the thread, which is why the whole upload runs inside
            // withContext(Dispatchers.IO).
            uploadClient.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // A body that is not JSON becomes an empty object, so the error message falls back
                // to the default text.
                val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                if (!resp.isSuccessful) {
                    // A 413 reply with an empty body throws ApiException(413, "Envoi refusé
                    // (413)").
                    throw ApiException(resp.code, json.optString("message").ifEmpty { "Envoi refusé (${resp.code})" }, json)
                }
                toMedia(json)
            }
        } catch (e: IOException) {
            // Code 0 marks a failure with no HTTP answer; only IOException is turned into it.
            throw ApiException(0, "Boîtier injoignable")
        }
    }

    // ── Sauvegarde ─────────────────────────────────────────────────────────
    // État de la sauvegarde du boîtier.

    suspend fun backupStatus(): BoxBackupStatus =
        toBackupStatus(http.request("GET", "/backup/status") as JSONObject)

    // Destinations de sauvegarde proposées par le boîtier.
    suspend fun backupDestinations(): List<BackupDestination> {
        val o = http.request("GET", "/backup/destinations") as JSONObject
        // A reply with no destinations array gives an empty list instead of an error.
        val d = o.optJSONArray("destinations") ?: return emptyList()
        return List(d.length()) { i ->
            d.getJSONObject(i).let {
                BackupDestination(
                    id = it.getString("id"),
                    kind = it.optString("kind"),
                    label = it.optString("label"),
                    available = it.optBoolean("available"),
                    protected = it.optBoolean("protected"),
                    reason = it.optStringOrNull("reason"),
                    selected = it.optBoolean("selected"),
                    copies = it.optInt("copies"),
                    format = it.optJSONObject("format")?.let { f ->
                        UsbFormatInfo(
                            device = f.optString("device"),
                            model = f.optString("model"),
                            label = f.optString("label"),
                            sizeBytes = f.optLong("sizeBytes"),
                        )
                    },
                )
            }
        }
    }

}
