/*
 * Sends JSON requests over OkHttp to a fixed API root and returns the reply as a JSONObject or
 * JSONArray. Both public methods go through execute, which builds one request, runs it on the IO
 * dispatcher and repeats it after network IOExceptions for as long as shouldRetry allows, waiting
 * retryDelayMs between attempts. A non-success status becomes an ApiException holding the status
 * code, a message taken from the body and the parsed body. When no retry is allowed, the server is
 * reported unreachable with code 0.
 */
package fr.alvoro.core

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client HTTP/JSON léger construit sur OkHttp, avec patience / rejeu des requêtes
 * pour tolérer des liaisons instables.
 *
 * @param baseUrl       racine de l'API, ex. `http://192.168.1.20:8080`
 * @param token         jeton Bearer éventuel (null ou vide = pas d'en-tête Authorization)
 * @param connectSeconds délai maximal de connexion
 * @param readSeconds    délai maximal de réception d'une réponse
 * @param patienceMs     temps total toléré pour que le serveur se manifeste
 * @param retryDelayMs   délai entre deux tentatives
 */
class JsonHttp(
    baseUrl: String,
    private val token: String?,
    connectSeconds: Long = 10,
    readSeconds: Long = 15,
    private val patienceMs: Long = 0,
    private val retryDelayMs: Long = 1_500,
) {
    val base = baseUrl.trim().trimEnd('/')

    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(connectSeconds, TimeUnit.SECONDS)
        .readTimeout(readSeconds, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** Exécute la requête `path` et renvoie le corps brut (en patientant si le réseau est avare). */
    private suspend fun execute(method: String, path: String, body: JSONObject?): String = withContext(Dispatchers.IO) {
        // An address that OkHttp cannot parse is the same invalid-address error as below.
        val builder = try {
            Request.Builder().url(base + path)
        } catch (e: IllegalArgumentException) {
            throw ApiException(0, "Adresse invalide")
        }
        // A null or blank token sends no Authorization header at all.
        if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        // Any method other than GET and DELETE carries a JSON body, and a null body is sent as
        // "{}".
        when (method) {
            "GET" -> builder.get()
            "DELETE" -> builder.delete()
            else -> builder.method(method, (body ?: JSONObject()).toString().toRequestBody(jsonType))
        }
        val request = builder.build()
        // Taken once before the loop, so the elapsed time given to shouldRetry counts from the
        // first attempt, not the latest one.
        val startedAt = System.currentTimeMillis()
        var result: String? = null
        // The loop ends only once a body string is obtained; every other outcome either waits and
        // retries or throws.
        while (result == null) {
            try {
                result = http.newCall(request).execute().use { resp ->
                    val text = resp.body?.string() ?: ""
                    // The error body is read leniently: "message" first, then "error", then
                    // "Erreur <code>"; e.g. a 404 with body {"error":"x"} gives message "x", and a
                    // non-JSON body gives "Erreur 404".
                    if (!resp.isSuccessful) {
                        val json = try { JSONObject(text) } catch (_: Throwable) { JSONObject() }
                        val msg = json.optString("message").ifEmpty { json.optString("error") }
                            .ifEmpty { "Erreur ${resp.code}" }
                        throw ApiException(resp.code, msg, json)
                    }
                    text
                }
            } catch (e: IOException) {
                // Elapsed milliseconds, patience and delay are handed to shouldRetry, whose answer
                // alone decides between waiting and failing.
                if (shouldRetry(method, e, System.currentTimeMillis() - startedAt, patienceMs, retryDelayMs)) {
                    delay(retryDelayMs)
                } else {
                    throw ApiException(0, "Serveur injoignable")
                }
            } catch (e: IllegalArgumentException) {
                throw ApiException(0, "Adresse invalide")
            }
        }
        result
    }

    suspend fun request(method: String, path: String, body: JSONObject? = null): JSONObject {
        val text = execute(method, path, body)
        // An empty or non-object body, such as an empty success reply, yields an empty JSONObject
        // instead of an error.
        return try { JSONObject(text) } catch (_: Throwable) { JSONObject() }
    }

    suspend fun requestArray(method: String, path: String, body: JSONObject? = null): JSONArray {
        val text = execute(method, path, body)
        // Same leniency for arrays: unparseable text yields an empty JSONArray.
        return try { JSONArray(text) } catch (_: Throwable) { JSONArray() }
    }
}
