/*
 * Stands in for the apps' HTTP JSON server (ApiClient, LoginFlow, app update) and for each box's
 * HTTP API (CreatorApi, /health, /auth/login). The server listens on 127.0.0.1 at the given port;
 * every box of the seed gets its own listener on a free loopback port (its "LAN address"), and is
 * also reached through the server's /api/relay/{householdId}/... State lives in memory, loaded
 * from seed.json; sessions, pairings and other short-lived things are created by the calls. The
 * box stand-in (BoxRadio) reports here its power cuts and its resets by hand (the box is then held
 * in quarantine until the principal accepts the reset); answerCall lets the called side of a
 * ringing call answer it.
 */
package fr.alvoro.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StubServer(private val port: Int = 0, seed: File) {
    constructor(port: Int = 0, seed: String) : this(port, File(seed))

    /** The whole state: the seed's JSON, changed in place by the calls. */
    internal val root = JSONObject(seed.readText())
    internal val sessions = HashMap<String, JSONObject>()
    internal val refreshTokens = HashMap<String, String>()
    internal val pairings = HashMap<String, JSONObject>()
    internal val presence = HashMap<String, JSONObject>()
    private val lock = Any()
    private var http: HttpServer? = null
    private val boxHttp = LinkedHashMap<String, HttpServer>()
    private var pool: ExecutorService? = null
    private val api = serverRoutes()
    internal val box = boxRoutes()

    init {
        tablets.objs().forEach { t -> t.s("token")?.let { sessions[it] = tabletSession(t) } }
    }

    /** Server base URL, e.g. http://127.0.0.1:PORT. */
    val url: String get() = "http://127.0.0.1:${http!!.address.port}"

    /** Direct URL of the first household's box. */
    val boxUrl: String get() = boxUrlOf(households.objs().firstNotNullOf { boxOf(it) })

    fun start() {
        val p = Executors.newFixedThreadPool(4).also { pool = it }
        // A listener whose [powered] turns false closes each connection without an answer.
        fun listen(port: Int, powered: () -> Boolean = { true }, handle: (Call) -> Any?) =
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
                createContext("/") { ex -> if (!powered()) ex.close() else exchange(ex) { c -> synchronized(lock) { handle(c) } } }
                executor = p
                start()
            }
        http = listen(port, handle = ::serve)
        boxes.objs().forEach { b ->
            boxHttp[b.id] = listen(0, { synchronized(lock) { !b.b("unplugged") } }) { c -> boxCall(b, c, c.segs, relay = false) }
        }
    }

    fun stop() {
        http?.stop(0)
        boxHttp.values.forEach { it.stop(0) }
        pool?.shutdownNow()
    }

    /** Puts a box on line or off line (what a Wi-Fi join over Bluetooth or a power cut does). */
    fun setBoxOnline(labelId: String, online: Boolean): Unit = synchronized(lock) {
        val b = boxByLabel(labelId)
        if (b.b("online") == online) return
        b.put("online", online)
        if (!online) {
            b.put("lastSeenAt", now())
            val labels = b.s("householdId")?.let { tabletsOf(it).map { t -> t.o("label") } }.orEmpty()
            b.put("outage", obj("" to newId("outage"), "state" to "open", "startedAt" to now(), "resolvedAt" to null,
                "byServer" to true, "reopened" to false, "tabletLabels" to labels))
        } else b.optJSONObject("outage")?.takeIf { it.o("state") == "open" }?.put("state", "resolved")?.put("resolvedAt", now())
        b.s("householdId")?.let { log(household(it), "box.state_changed", null, obj("state" to if (online) "online" else "offline")) }
    }

    /** Cuts a box's power or gives it back: unplugged, it is off line and its own address answers nothing. */
    fun setBoxPowered(labelId: String, powered: Boolean): Unit = synchronized(lock) {
        boxByLabel(labelId).put("unplugged", !powered)
        if (!powered) setBoxOnline(labelId, false)
    }

    /** A box reset by hand: the server holds a household's box in quarantine until its principal accepts the reset. */
    fun boxReset(labelId: String): Unit = synchronized(lock) {
        val b = boxByLabel(labelId)
        val h = b.s("householdId")?.let { household(it) } ?: return
        b.put("quarantine", true)
        log(h, "box.state_changed", null, obj("state" to "quarantine"))
    }

    /**
     * The called side of the newest ringing call answers it: the call is marked answered and the
     * token for its room is returned, with the name of who answers (a tablet's label or an aidant's name).
     */
    fun answerCall(): Pair<String, String>? = synchronized(lock) {
        val c = root.list("calls").objs().lastOrNull { it.o("status") == "ringing" } ?: return null
        c.put("status", "answered")
        val to = c.getString("toId")
        val (identity, name) = tablets.byId(to)?.let { "tablet" to it.o("label") } ?: (("aidant-$to") to user(to).o("displayName"))
        lk(c.getString("room"), identity, name) to name
    }

    /** True when [authorization] was issued by POST /api/household/box/wifi-authorization for this box and nonce. */
    fun wifiAuthorized(labelId: String, nonce: String, authorization: String): Boolean = synchronized(lock) {
        val a = root.list("wifiAuthorizations").objs().firstOrNull { it.o("authorization") == authorization }
        a != null && a.o("nonce") == nonce && a.getLong("expiresAt") > now() &&
            boxById(a.getString("boxId")).o("labelId") == labelId
    }

    /** The diagnostic report of the household that holds this box (empty report when none). */
    fun boxDiagnostic(labelId: String): JSONObject = synchronized(lock) {
        boxByLabel(labelId).s("householdId")?.let { diagnose(household(it)) } ?: obj("ok" to false, "checks" to JSONArray())
    }

    private fun serve(c: Call): Any? {
        val s = c.segs
        if (s.firstOrNull() != "api") notFound("Route inconnue")
        if (s.getOrNull(1) == "relay" && s.size >= 3) {
            val b = boxOf(household(s[2])) ?: fail(409, "box_unreachable", "Aucun boîtier dans cette maison", "box_unreachable")
            return boxCall(b, c, s.drop(3), relay = true)
        }
        return api.dispatch(c, s.drop(1))
    }

    // ---- state access ----

    internal val users get() = root.list("users")
    internal val households get() = root.list("households")
    internal val boxes get() = root.list("boxes")
    internal val tablets get() = root.list("tablets")
    internal val maintenances get() = root.list("maintenance")

    internal fun user(id: String?) = users.byId(id) ?: notFound("Compte inconnu")
    internal fun household(id: String?) = households.byId(id) ?: notFound("Maison inconnue")
    internal fun boxById(id: String) = boxes.byId(id) ?: notFound("Boîtier inconnu")
    private fun boxByLabel(labelId: String) = boxes.objs().first { it.o("labelId") == labelId }
    internal fun boxOf(h: JSONObject) = h.s("boxId")?.let { boxes.byId(it) }
    internal fun members(h: JSONObject) = users.objs().filter { it.o("householdId") == h.id }
    internal fun tabletsOf(hid: String) = tablets.objs().filter { it.o("householdId") == hid }
    internal fun boxUrlOf(b: JSONObject) = "http://127.0.0.1:${boxHttp.getValue(b.id).address.port}"
    internal fun livekitUrl() = url.replaceFirst("http://", "ws://")
    internal fun online(key: String) = presence[key]?.let { it.getLong("at") > now() - 60_000 } ?: false

    internal fun lk(room: String, identity: String, name: String): String {
        val k = root.optJSONObject("livekit") ?: JSONObject()
        return liveKitToken(k.optString("apiKey", "devkey"), k.optString("apiSecret", "secret"), room, identity, name)
    }

    internal fun tabletSession(t: JSONObject) =
        obj("kind" to "tablet", "tabletId" to t.id, "householdId" to t.getString("householdId"), "expiresAt" to Long.MAX_VALUE)

    internal fun labelBox(labelId: String, secret: String): JSONObject {
        val b = boxes.objs().firstOrNull { it.o("labelId") == labelId.uppercase().filter { c -> c.isLetterOrDigit() } }
            ?: fail(404, "unknown_label", "Étiquette inconnue")
        if (b.o("secret") != secret.uppercase()) fail(403, "bad_secret", "Code secret de l'étiquette incorrect")
        return b
    }

    internal fun removeTablet(id: String) {
        tablets.removeWhere { it.id == id }
        sessions.values.removeIf { it.o("tabletId") == id }
    }

    /** Appends to the household journal; `at` is strictly increasing, so it also serves as id and page key. */
    internal fun log(h: JSONObject, kind: String, actor: JSONObject?, data: JSONObject = JSONObject()) {
        val j = h.list("journal")
        val at = maxOf(now(), if (j.length() > 0) j.getJSONObject(j.length() - 1).getLong("at") + 1 else 0)
        j.put(obj("id" to at, "at" to at, "kind" to kind, "data" to data,
            "actor" to actor?.let { obj("name" to it.o("displayName"), "role" to it.o("role")) }))
    }

    /** Newest first, `limit` (30) entries older than `before`, and nextBefore when more remain. */
    internal fun page(arr: JSONArray, c: Call): JSONObject {
        val limit = c.query["limit"]?.toIntOrNull() ?: 30
        val before = c.query["before"]?.toLongOrNull()
        val all = arr.objs().filter { before == null || it.getLong("at") < before }.sortedByDescending { it.getLong("at") }
        val items = all.take(limit).map { it.copy() }
        return obj("entries" to items, "nextBefore" to if (all.size > limit) items.last().getLong("at") else null)
    }

    /** Marks a granted maintenance past its end as expired. */
    internal fun live(m: JSONObject): JSONObject {
        if (m.o("status") == "granted" && !m.isNull("expiresAt") && m.getLong("expiresAt") < now()) {
            m.put("status", "expired")
            log(household(m.getString("householdId")), "maintenance.expired", null)
        }
        return m
    }

    internal fun diagnose(h: JSONObject): JSONObject {
        val b = boxOf(h)
        val tabs = tabletsOf(h.id).size
        val backup = b?.optJSONObject("backup")?.optJSONObject("setup") != null
        fun check(id: String, label: String, ok: Boolean, detail: String, warn: Boolean = false) =
            obj("id" to id, "label" to label, "ok" to ok, "detail" to detail).apply { if (warn) put("level", "warning") }
        val checks = listOf(
            check("box", "Boîtier joignable", b?.b("online") == true, if (b == null) "Aucun boîtier" else if (b.b("online")) "En ligne" else "Hors ligne"),
            check("principal", "Compte principal activé", !h.isNull("principalId"), h.s("principalId")?.let { user(it).o("displayName") } ?: "Invitation en attente"),
            check("tablets", "Tablettes", tabs > 0, "$tabs tablette(s)", true),
            check("backup", "Sauvegarde", backup, if (backup) "Configurée" else "Non configurée", true),
        )
        return obj("ok" to checks.all { it.b("ok") || it.has("level") }, "checks" to checks)
    }

    // ---- sessions and accounts ----

    internal fun account(u: JSONObject) =
        u.pick("id", "login", "displayName", "role", "householdId", "rights", "mustChangePassword", "totpEnabled")

    internal fun signIn(u: JSONObject): JSONObject {
        val t = token()
        val exp = now() + 8 * HOUR
        sessions[t] = obj("kind" to "user", "userId" to u.id, "expiresAt" to exp)
        val r = token()
        refreshTokens[r] = u.id
        return obj("token" to t, "expiresAt" to exp, "refreshToken" to r, "user" to account(u))
    }

    /** Login and password (trimmed login), then the TOTP code when the account has one. */
    internal fun checkLogin(body: JSONObject): JSONObject {
        val login = body.o("login").trim()
        val u = users.objs().firstOrNull { it.o("login") == login }
        if (u == null || login.isEmpty() || u.o("password") != body.o("password"))
            fail(401, "invalid_credentials", "Identifiant ou mot de passe incorrect")
        if (u.b("disabled")) fail(403, "disabled", "Ce compte est désactivé")
        if (u.b("totpEnabled")) {
            val code = body.s("totp") ?: fail(401, "totp_required", "Code de double authentification requis", "totp_required")
            if (!Totp.verify(u.getString("totpSecret"), code)) fail(401, "totp_invalid", "Code de double authentification incorrect", "totp_invalid")
        }
        return u
    }

    internal fun Call.session(): JSONObject {
        val s = bearer?.let { sessions[it] }
        if (s == null || s.getLong("expiresAt") < now()) fail(401, "unauthorized", "Session expirée : reconnecte-toi.")
        return s.also { sess = it }
    }

    internal fun Call.me(): JSONObject {
        val s = session()
        if (s.o("kind") != "user") fail(403, "forbidden", "Réservé aux comptes")
        val u = user(s.getString("userId"))
        if (u.b("disabled")) fail(403, "disabled", "Ce compte est désactivé")
        return u
    }

    /** The caller's household: a member's, or a tablet's. */
    internal fun Call.myHousehold(): JSONObject {
        val s = session()
        return household(if (s.o("kind") == "tablet") s.getString("householdId") else me().s("householdId") ?: fail(403, "forbidden", "Aucune maison"))
    }

    internal fun Call.installer(): JSONObject = me().also { if (it.o("role") != "installer") fail(403, "forbidden", "Réservé aux installateurs") }

    internal fun Call.principal(): Pair<JSONObject, JSONObject> {
        val u = me()
        if (u.o("role") != "principal") fail(403, "forbidden", "Réservé au compte principal")
        return u to household(u.getString("householdId"))
    }

    /** The principal, after checking the `password` of the body. */
    internal fun Call.principalPw(): Pair<JSONObject, JSONObject> = principal().also { (u, _) ->
        if (u.o("password") != str("password")) fail(403, "wrong_password", "Mot de passe incorrect")
    }

    /** A household the caller may look at: a member, its installer, or an installer with a granted maintenance. */
    internal fun Call.viewable(hid: String): JSONObject {
        val u = me()
        val h = household(hid)
        val ok = u.o("householdId") == hid || (u.o("role") == "installer" &&
            (h.o("installerId") == u.id || maintenances.objs().any { it.o("installerId") == u.id && it.o("householdId") == hid && live(it).o("status") == "granted" }))
        if (!ok) fail(403, "forbidden", "Cette maison ne te concerne pas")
        return h
    }

    /** Checks a session against a box, keeping in [Call.grant] the rights it holds (null = all). */
    internal fun Call.enterBox(b: JSONObject) {
        val s = session()
        val hid = b.s("householdId") ?: fail(403, "not_installed", "Ce boîtier n'est dans aucune maison")
        bx = b
        grant = when (s.o("kind")) {
            "maintenance" -> {
                val m = maintenances.byId(s.o("maintenanceId"))
                if (m == null || m.o("householdId") != hid || live(m).o("status") != "granted")
                    fail(403, "maintenance_ended", "La maintenance n'est plus accordée")
                null
            }
            "tablet" -> if (s.o("householdId") == hid) setOf("view") else fail(403, "forbidden", "Accès refusé à ce boîtier")
            else -> {
                val u = me()
                if (u.o("householdId") != hid) fail(403, "forbidden", "Accès refusé à ce boîtier")
                if (u.o("role") == "principal") null else u.list("rights").strs().toSet()
            }
        }
    }

    /** Who is acting on the box: user id, maintenance installer or tablet, and a name to show. */
    internal fun Call.actor(): Pair<String, String> {
        val s = sess!!
        return when (s.o("kind")) {
            "maintenance" -> ("installer-" + s.getString("installerId")) to user(s.getString("installerId")).o("displayName")
            "tablet" -> "tablet" to (tablets.byId(s.getString("tabletId"))?.o("label") ?: "Tablette")
            else -> ("aidant-" + s.getString("userId")) to user(s.getString("userId")).o("displayName")
        }
    }

    companion object {
        const val HOUR = 3_600_000L
        const val DAY = 24 * HOUR
    }
}
