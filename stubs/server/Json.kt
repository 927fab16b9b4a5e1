/*
 * Stand-in plumbing shared by the server and box stand-ins: one HTTP exchange becomes a Call
 * (method, decoded path segments, query, headers, body), a Router matches it to a handler, and the
 * handler's result (JSON, raw bytes, or a Fail) goes back the way core/JsonHttp and ApiException
 * read it. Also: JSON shortcuts, ids and tokens, LiveKit-style JWTs and byte ranges.
 */
package fr.alvoro.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** An error answer: `error`, `message`, `reason` and optional `details`, as ApiException reads them. */
class Fail(val status: Int, val error: String, message: String, val reason: String? = null, val details: JSONObject? = null) :
    Exception(message)

fun fail(status: Int, error: String, message: String, reason: String? = null): Nothing = throw Fail(status, error, message, reason)
fun notFound(message: String = "Introuvable"): Nothing = fail(404, "not_found", message)
fun invalid(message: String): Nothing = fail(422, "invalid", message)

/** A non-JSON answer (media file, backup export, release download). */
class Raw(val bytes: ByteArray, val type: String, val status: Int = 200, val headers: Map<String, String> = emptyMap())

class Call(val method: String, val segs: List<String>, val query: Map<String, String>, val headers: Headers, val bytes: ByteArray) {
    val body: JSONObject by lazy {
        if (bytes.isEmpty()) JSONObject()
        else try { JSONObject(String(bytes, Charsets.UTF_8)) } catch (e: JSONException) { fail(400, "invalid", "Corps JSON illisible") }
    }
    val bearer: String? get() = headers.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim()
    fun str(k: String): String = body.s(k) ?: ""

    /** Box being served, the caller's session and rights on it (null = every right). */
    lateinit var bx: JSONObject
    var sess: JSONObject? = null
    var grant: Set<String>? = null
    fun L(k: String): JSONArray = bx.list(k)
}

typealias Handler = Call.(List<String>) -> Any?

/** Routes by method and path pattern; `*` matches one segment and is handed to the handler. */
class Router {
    private val routes = mutableListOf<Triple<String, List<String>, Handler>>()
    private fun on(m: String, p: String, h: Handler) { routes += Triple(m, p.split('/'), h) }
    fun get(p: String, h: Handler) = on("GET", p, h)
    fun post(p: String, h: Handler) = on("POST", p, h)
    fun put(p: String, h: Handler) = on("PUT", p, h)
    fun patch(p: String, h: Handler) = on("PATCH", p, h)
    fun del(p: String, h: Handler) = on("DELETE", p, h)

    fun dispatch(c: Call, segs: List<String>): Any? {
        for ((m, pat, h) in routes) {
            if (m != c.method || pat.size != segs.size) continue
            if (pat.indices.all { pat[it] == "*" || pat[it] == segs[it] }) return c.h(segs.filterIndexed { i, _ -> pat[i] == "*" })
        }
        notFound("Route inconnue : ${c.method} /${segs.joinToString("/")}")
    }
}

private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

/** Reads the exchange into a Call, runs [handle] and writes its answer. */
fun exchange(ex: HttpExchange, handle: (Call) -> Any?) {
    val out: Any? = try {
        val uri = ex.requestURI
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        val segs = uri.rawPath.split('/').filter { it.isNotEmpty() }.map(::decode)
        handle(Call(ex.requestMethod.uppercase(), segs, query, ex.requestHeaders, ex.requestBody.readBytes()))
    } catch (f: Fail) { f } catch (e: Exception) { Fail(500, "internal", e.toString()) }
    val raw = when (out) {
        is Raw -> out
        is Fail -> Raw(obj("error" to out.error, "message" to out.message, "reason" to out.reason, "details" to out.details)
            .apply { if (out.reason == null) remove("reason"); if (out.details == null) remove("details") }.bytes(), JSON, out.status)
        is JSONObject, is JSONArray -> Raw(out.toString().toByteArray(), JSON)
        else -> Raw("{}".toByteArray(), JSON)
    }
    raw.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
    ex.responseHeaders.set("Content-Type", raw.type)
    ex.sendResponseHeaders(raw.status, if (raw.bytes.isEmpty()) -1 else raw.bytes.size.toLong())
    ex.responseBody.use { it.write(raw.bytes) }
}

const val JSON = "application/json; charset=utf-8"

/** Serves [bytes] whole, or the part a `Range: bytes=a-b` header asks for (206). */
fun ranged(c: Call, bytes: ByteArray, type: String): Raw {
    val n = bytes.size.toLong()
    val r = c.headers.getFirst("Range") ?: return Raw(bytes, type, 200, mapOf("Accept-Ranges" to "bytes"))
    val m = Regex("bytes=(\\d*)-(\\d*)").matchEntire(r.trim())
    val (a, z) = m?.destructured ?: return Raw(bytes, type, 200, mapOf("Accept-Ranges" to "bytes"))
    val start = if (a.isEmpty()) maxOf(0, n - (z.toLongOrNull() ?: 0)) else a.toLong()
    val end = if (a.isEmpty() || z.isEmpty()) n - 1 else minOf(z.toLong(), n - 1)
    if (start >= n || start > end) return Raw(ByteArray(0), type, 416, mapOf("Content-Range" to "bytes */$n"))
    return Raw(bytes.copyOfRange(start.toInt(), end.toInt() + 1), type, 206,
        mapOf("Content-Range" to "bytes $start-$end/$n", "Accept-Ranges" to "bytes"))
}

// ---- JSON shortcuts ----

/** A JSONObject from pairs; null becomes JSON null and a collection a JSONArray. */
fun obj(vararg kv: Pair<String, Any?>): JSONObject = JSONObject().apply {
    kv.forEach { (k, v) -> put(k, if (v is Collection<*>) JSONArray(v) else v ?: JSONObject.NULL) }
}

fun JSONObject.s(k: String): String? = if (isNull(k)) null else optString(k)
fun JSONObject.o(k: String): String = optString(k)
fun JSONObject.b(k: String): Boolean = optBoolean(k)
val NULL: Any = JSONObject.NULL
fun JSONObject.bytes(): ByteArray = toString().toByteArray()
val JSONObject.id: String get() = getString("id")
fun JSONObject.list(k: String): JSONArray = optJSONArray(k) ?: JSONArray().also { put(k, it) }
fun JSONObject.copy(): JSONObject = JSONObject(toString())
fun JSONObject.pick(vararg keys: String): JSONObject = JSONObject().also { o -> keys.forEach { if (has(it)) o.put(it, get(it)) } }
fun JSONArray.objs(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
fun JSONArray.strs(): List<String> = (0 until length()).map { getString(it) }
fun JSONArray.byId(id: String?): JSONObject? = objs().firstOrNull { it.o("id") == id }
fun JSONArray.removeWhere(p: (JSONObject) -> Boolean) { for (i in length() - 1 downTo 0) if (p(getJSONObject(i))) remove(i) }

// ---- ids, tokens, hashes ----

private val random = SecureRandom()
const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
fun now() = System.currentTimeMillis()
fun newId(prefix: String) = prefix + "-" + UUID.randomUUID().toString().take(8)
fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))
fun code8(): String = String(CharArray(8) { ALPHABET[random.nextInt(ALPHABET.length)] })
fun sha256(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)

/** A LiveKit access token (HS256 JWT): identity in `sub`, room in `video.room`. */
fun liveKitToken(key: String, secret: String, room: String, identity: String, name: String): String {
    val enc = Base64.getUrlEncoder().withoutPadding()
    val t = now() / 1000
    val claims = obj("iss" to key, "sub" to identity, "name" to name, "nbf" to t, "exp" to t + 6 * 3600,
        "video" to obj("room" to room, "roomJoin" to true, "canPublish" to true, "canSubscribe" to true, "canPublishData" to true))
    val head = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + enc.encodeToString(claims.bytes())
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
    return head + "." + enc.encodeToString(mac.doFinal(head.toByteArray()))
}
