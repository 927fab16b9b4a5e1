/*
 * Stands in for the box's HTTP API that creator/CreatorApi*.kt, BoxRouteKt (/health) and LoginFlow
 * (/auth/login) call: settings, rooms, cameras and viewing sessions, sensors, tablets, tasks and
 * locks, events and planning, ICS calendars, templates, media files, escalations, journals, backup,
 * restore and WebDAV. The same routes answer on the box's own listener and through the server's
 * /api/relay/{householdId}/; the box's data is its object in seed.json. A camera being watched is
 * in its LiveKit room (LiveKitRooms) until its viewing session ends. While a pairing window is
 * open, a Zigbee sensor within reach (discoverableSensors) joins the box's sensors.
 */
package fr.alvoro.stubs

import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Box data a backup carries (the rest is runtime state). */
private val SNAP = listOf("settings", "rooms", "sensors", "cameras", "tasks", "templates", "events", "planningState", "calendars", "media")
/** How long after a pairing window opens a sensor within reach has joined (its button pressed, its interview done). */
private const val JOIN_MS = 8_000L
/**
 * These are the content kinds that draft accepts. Every kind except "question" must name a media
 * entry, and every kind ending in "question" (including "question" itself) also needs a non-blank
 * questionText.
 */
private val CONTENT_KINDS = setOf("video", "audio", "video_question", "audio_question", "question")

/** The right a route needs from an aidant (principal and maintenance hold them all). */
private fun rightFor(m: String, s: List<String>): String = when (s.firstOrNull()) {
    "tasks", "templates", "events", "planning" -> when {
        m == "GET" -> "view"
        // The order of these cases matters. A DELETE of tasks/abc has two segments and needs
        // "delete", while a DELETE of tasks/abc/lock has three and falls through to "edit". A POST
        // to tasks/abc/run needs "run", but a GET of the same path already matched "view".
        m == "DELETE" && s.size == 2 -> "delete"
        s.getOrNull(2) == "run" || s.getOrNull(2) == "skip" -> "run"
        else -> "edit"
    }
    "media" -> when (m) { "GET" -> "view"; "DELETE" -> "deleteMedia"; else -> "upload" }
    "cameras" -> "cameras"
    "sensors", "rooms" -> if (m == "GET") "view" else "sensors"
    "calendars" -> if (m == "GET") "view" else "calendars"
    "journal", "escalations" -> "journal"
    "settings", "aidants", "tablets" -> if (m == "GET") "view" else "settings"
    "backup", "restore" -> "settings"
    else -> "view"
}

/**
 * For the box's own listener (relay false), an offline box gets 503, and health and login are
 * answered before enterBox and the rights check. Every other call, direct or relayed, goes through
 * enterBox, the 504 offline check and the rights check, and then reaches box.dispatch.
 */
internal fun StubServer.boxCall(b: JSONObject, c: Call, segs: List<String>, relay: Boolean): Any? {
    if (!relay) {
        if (!b.b("online")) fail(503, "offline", "Boîtier hors ligne")
        if (segs == listOf("health")) return obj("ok" to true, "boxId" to b.id)
        if (segs == listOf("auth", "login")) {
            val u = checkLogin(c.body)
            // A box with no household, or a user from another household, gets the same 401 as a
            // wrong password.
            if (b.isNull("householdId") || u.o("householdId") != b.o("householdId"))
                fail(401, "invalid_credentials", "Identifiant ou mot de passe incorrect")
            return signIn(u)
        }
    }
    with(c) { enterBox(b) }
    // The server's relay gets no answer from a box off line: a gateway timeout.
    if (!b.b("online")) fail(504, "box_unreachable", "Le boîtier ne répond pas", "box_unreachable")
    // With no grant, the comparison is null, not false, so nothing is refused. An aidant whose
    // grant holds only "view" and who sends PUT settings needs "settings" and gets 403.
    if (c.grant?.contains(rightFor(c.method, segs)) == false) fail(403, "forbidden", "Tu n'as pas le droit de faire cela.")
    return box.dispatch(c, segs)
}

/**
 * Returns the child object, first storing a new empty one under the key when it is missing, so
 * that writes to the result land in this object.
 */
private fun JSONObject.sub(k: String): JSONObject = optJSONObject(k) ?: JSONObject().also { put(k, it) }
/**
 * ISO instant text, used for createdAt and updatedAt; the other timestamps here come from now().
 */
private fun iso() = Instant.now().toString()
/**
 * A null or unparseable day, such as the 30th of February, becomes an invalid-input failure
 * instead of a parse exception.
 */
private fun day(s: String?): LocalDate = runCatching { LocalDate.parse(s) }.getOrNull() ?: invalid("Date invalide : $s")
/**
 * Accepts 24-hour HH:MM only: "23:59" passes, while "24:00" and "9:05" are refused, and so is
 * null.
 */
private fun time(s: String?) { if (s == null || !s.matches(Regex("([01]\\d|2[0-3]):[0-5]\\d"))) invalid("Heure invalide : $s") }
/**
 * The object must already hold an int version, because getInt throws otherwise.
 */
private fun bump(t: JSONObject) = t.put("version", t.getInt("version") + 1).put("updatedAt", iso())

/** Days of [from]..[to] on which a once/daily schedule falls (ISO days 1-7, empty = every day, bounds inclusive). */
private fun dates(sch: JSONObject, from: LocalDate, to: LocalDate): List<LocalDate> {
    // A once schedule yields its date only when that date parses and lies within the bounds;
    // otherwise it yields an empty list.
    if (sch.o("type") == "once") return listOfNotNull(runCatching { LocalDate.parse(sch.getString("date")) }.getOrNull()?.takeIf { !it.isBefore(from) && !it.isAfter(to) })
    // With no days array, the filter below lets every day through.
    val days = sch.optJSONArray("days")?.let { a -> (0 until a.length()).map { a.getInt(it) } }.orEmpty()
    // lo is the later of the schedule's from and the range start, and hi is the earlier of until
    // and the range end. For a Monday-to-Sunday range, a schedule from Wednesday with days [1,3]
    // yields only the Wednesday; if lo falls after hi, the list is empty.
    val lo = sch.s("from")?.let { day(it) }?.takeIf { it.isAfter(from) } ?: from
    val hi = sch.s("until")?.let { day(it) }?.takeIf { it.isBefore(to) } ?: to
    return generateSequence(lo) { it.plusDays(1) }.takeWhile { !it.isAfter(hi) }.filter { days.isEmpty() || it.dayOfWeek.value in days }.toList()
}

/** VEVENTs of an ICS text: uid, title, date, start and end times (as written), recurring when an RRULE is present. */
private fun parseIcs(text: String): JSONArray {
    // Throws IllegalStateException. The calendar upload wraps the call in runCatching, and sync
    // catches the exception into lastError.
    if (!text.contains("BEGIN:VCALENDAR")) error("Calendrier illisible")
    // The value must start with eight digits in YYYYMMDD order. hour reads characters 9 to 12,
    // after the T: a value ending "T093000" gives "09:30", while a date-only value of eight
    // characters gives null.
    fun date(v: String) = "${v.substring(0, 4)}-${v.substring(4, 6)}-${v.substring(6, 8)}"
    fun hour(v: String) = if (v.length >= 13) "${v.substring(9, 11)}:${v.substring(11, 13)}" else null
    val out = JSONArray()
    var ev: MutableMap<String, String>? = null
    // Unfolds the ICS text first: CRLF becomes LF, and a line starting with a space or tab is
    // joined to the line before it, so a long SUMMARY reads as one line.
    for (l in text.replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "").split("\n")) when {
        // Properties are collected only between BEGIN:VEVENT and END:VEVENT; lines outside an
        // event are ignored.
        l == "BEGIN:VEVENT" -> ev = mutableMapOf()
        l == "END:VEVENT" -> {
            // An event without DTSTART is dropped. A missing UID gets a fresh id, and the escaped
            // comma and semicolon in SUMMARY are unescaped.
            ev?.get("DTSTART")?.let { st ->
                out.put(obj("uid" to (ev!!["UID"] ?: newId("ics")), "title" to ev!!["SUMMARY"].orEmpty().replace("\\,", ",").replace("\\;", ";"),
                    "date" to date(st), "start" to hour(st), "end" to ev!!["DTEND"]?.let(::hour), "recurring" to ev!!.containsKey("RRULE")))
            }
            ev = null
        }
        // The name is cut at the first ';', so "DTSTART;VALUE=DATE:..." is stored under DTSTART.
        // The value keeps any later colons, and a repeated property overwrites the earlier one.
        ev != null && ':' in l -> ev!![l.substringBefore(':').substringBefore(';')] = l.substringAfter(':')
    }
    return out
}

/** Fetches a calendar's ICS address, as the box does, keeping lastSync or lastError. */
private fun sync(c: JSONObject) {
    // A calendar built from a file has no url; it only gets a fresh lastSync.
    val url = c.s("url") ?: run { c.put("lastSync", now()); return }
    try {
        // webcal addresses are fetched over https, with 5-second connect and read timeouts.
        val conn = URI(url.replaceFirst("webcal://", "https://")).toURL().openConnection().apply { connectTimeout = 5000; readTimeout = 5000 }
        // On success the events are replaced wholesale and lastError is cleared.
        c.put("events", parseIcs(conn.getInputStream().use { String(it.readBytes()) })).put("lastSync", now()).put("lastError", NULL)
    } catch (e: Exception) {
        // On failure the previous events and lastSync stay as they were; only lastError changes.
        c.put("lastError", e.message ?: e.toString())
    }
}

/**
 * Builds the box's routes. The local helpers read the current box: hh gives its household, which
 * getString requires to be set, and settings gives or creates its settings object.
 */
internal fun StubServer.boxRoutes() = Router().apply {
    fun Call.hh() = household(bx.getString("householdId"))
    fun Call.settings() = bx.sub("settings")

    // ---- aidants, settings, rooms, tablets ----
    get("aidants") {
        // Disabled members are left out. A member can be alerted when its role is principal or its
        // rights include "alerts".
        JSONArray(members(hh()).filter { !it.b("disabled") }.map {
            obj("id" to it.id, "displayName" to it.o("displayName"),
                "canBeAlerted" to (it.o("role") == "principal" || "alerts" in it.list("rights").strs()))
        })
    }
    get("settings") { settings() }
    // Every key is checked before any is written. A key passes only when it is questionPrompt with
    // a non-blank string, or when the stored setting is already a number and the new value is a
    // non-negative number. So {"mediaMaxMb": 50, "foo": 1} is refused as a whole, and mediaMaxMb
    // is not saved.
    put("settings") {
        val s = settings()
        val keys = body.keys().asSequence().toList()
        keys.firstOrNull { k ->
            val v = body.opt(k)
            !(k == "questionPrompt" && v is String && v.isNotBlank()) && !(s.opt(k) is Number && v is Number && v.toDouble() >= 0)
        }?.let { invalid("Réglage refusé : $it") }
        // Numbers are stored through toInt, so 2.7 is saved as 2.
        keys.forEach { k -> body.get(k).let { v -> s.put(k, if (v is Number) v.toInt() else v) } }
        s
    }
    // sensorCount counts the sensors whose roomId equals this room's id.
    fun Call.room(r: JSONObject) = r.pick("id", "name", "tabletId").put("sensorCount", L("sensors").objs().count { it.o("roomId") == r.id })
    get("rooms") { JSONArray(L("rooms").objs().map { room(it) }) }
    post("rooms") {
        val n = str("name").trim().ifEmpty { invalid("Donne un nom à la pièce") }
        // Room names are compared ignoring case, so "Salon" and "salon" conflict.
        if (L("rooms").objs().any { it.o("name").equals(n, true) }) fail(409, "duplicate", "Cette pièce existe déjà")
        room(obj("id" to newId("room"), "name" to n, "tabletId" to null).also { L("rooms").put(it) })
    }
    get("tablets") { JSONArray(tabletsOf(hh().id).map { obj("id" to it.id, "label" to it.o("label"), "present" to online("tablet:" + it.id)) }) }
    // Only a tablet of this box's household can be removed; any other id answers 404.
    del("tablets/*") { (id) -> if (tabletsOf(hh().id).none { it.id == id }) notFound("Tablette inconnue"); removeTablet(id); null }

    // ---- cameras ----
    fun Call.cam(id: String) = L("cameras").byId(id) ?: notFound("Caméra inconnue")
    // Without a grant every camera is visible. With a grant, the session's userId must be in the
    // camera's access list.
    fun Call.canSee(c: JSONObject) = grant == null || sess?.o("userId") in c.list("access").strs()
    /** Ends the viewing sessions [p] picks: each one's camera leaves its LiveKit room. */
    fun Call.endViews(p: (JSONObject) -> Boolean) = L("cameraSessions").removeWhere { s -> p(s).also { if (it) LiveKitRooms.leave("camera-" + s.o("cameraId"), "camera-" + s.o("cameraId")) } }
    // Sessions whose last beat is more than 30 seconds old are ended first, and their cameras
    // leave their rooms. A viewer must send a heartbeat within 30 seconds to keep its session.
    fun Call.views(): List<JSONObject> { endViews { it.getLong("beat") < now() - 30_000 }; return L("cameraSessions").objs() }
    // The settings view never includes username or password, only hasCredentials.
    fun cfg(c: JSONObject) = c.pick("id", "name", "roomId", "access").put("address", c.o("rtspMain"))
        .put("addressSub", c.opt("rtspSub") ?: NULL).put("hasCredentials", !c.s("username").isNullOrEmpty())
    fun Call.form(c: JSONObject): JSONObject {
        val main = str("rtspMain")
        if (!(main.startsWith("rtsp://") || main.startsWith("rtsps://")) || '@' in main.substringAfter("://").substringBefore('/'))
            invalid("Adresse RTSP invalide")
        val room = body.s("roomId")?.takeIf { it.isNotEmpty() }
        if (room != null && L("rooms").byId(room) == null) invalid("Pièce inconnue")
        c.put("name", str("name").trim().ifEmpty { invalid("Donne un nom à la caméra") }).put("roomId", room ?: "").put("rtspMain", main)
        listOf("rtspSub", "username", "password").forEach { if (body.has(it)) c.put(it, body.get(it)) }
        return cfg(c)
    }
    get("cameras") {
        // busyBy names another viewer's fresh session; the caller's own session does not mark the
        // camera busy.
        val v = views()
        val me = actor().first
        obj("cameras" to L("cameras").objs().filter { canSee(it) }.map { c ->
            c.pick("id", "name", "roomId").put("busyBy", v.firstOrNull { it.o("cameraId") == c.id && it.o("viewer") != me }?.o("viewerName") ?: NULL)
        })
    }
    get("cameras/config") { obj("cameras" to L("cameras").objs().map { cfg(it) }) }
    post("cameras/discover") { obj("cameras" to L("discoverable").objs().map { it.pick("name", "address", "xaddr") }) }
    post("cameras/onvif") {
        // A camera with a username in its entry requires both username and password to match
        // exactly. An entry without one accepts any credentials.
        val d = L("discoverable").objs().firstOrNull { it.o("xaddr") == str("xaddr") } ?: notFound("Caméra introuvable à cette adresse")
        if (d.s("username") != null && (d.s("username") != body.s("username") || d.s("password") != body.s("password")))
            invalid("Identifiant ou mot de passe refusé par la caméra")
        d.pick("rtspMain", "rtspSub")
    }
    // A new camera starts with an empty access list, so aidants with a grant cannot see it until
    // access is set. It is stored only after form has validated it.
    post("cameras") { obj("id" to newId("cam"), "access" to JSONArray()).let { c -> form(c).also { L("cameras").put(c) } } }
    patch("cameras/*") { (id) -> form(cam(id)) }
    // Also ends the camera's viewing sessions, so its LiveKit room is left.
    del("cameras/*") { (id) -> cam(id); L("cameras").removeWhere { it.id == id }; endViews { it.o("cameraId") == id }; null }
    // Replaces the access list wholesale; a body without accountIds clears it.
    put("cameras/*/access") { (id) -> cam(id).put("access", JSONArray(body.optJSONArray("accountIds")?.strs().orEmpty())).let { cfg(it) } }
    // Checks run in this order: visibility (403), then someone else's fresh session (409 with
    // busyBy). Then the caller's own earlier sessions on this camera are ended, leaving the room,
    // before a new session is stored and the camera is published again in room camera-<id>.
    post("cameras/*/view") { (id) ->
        val c = cam(id)
        if (!canSee(c)) fail(403, "forbidden", "Cette caméra ne t'est pas partagée")
        val (me, name) = actor()
        views().firstOrNull { it.o("cameraId") == id && it.o("viewer") != me }?.let {
            throw Fail(409, "busy", "Caméra déjà regardée", details = obj("busyBy" to it.o("viewerName")))
        }
        endViews { it.o("cameraId") == id }
        val s = obj("id" to newId("view"), "cameraId" to id, "viewer" to me, "viewerName" to name, "beat" to now())
        L("cameraSessions").put(s)
        LiveKitRooms.publishCamera("camera-$id", "camera-$id")
        obj("sessionId" to s.id, "url" to livekitUrl(), "token" to lk("camera-$id", me, name))
    }
    // views() runs first, so a session already expired answers 404 and is not revived by the beat.
    post("cameras/sessions/*/heartbeat") { (sid) -> (views().firstOrNull { it.id == sid } ?: notFound("Session terminée")).put("beat", now()); null }
    del("cameras/sessions/*") { (sid) -> endViews { it.id == sid }; null }

    // ---- sensors ----
    fun Call.sensor(id: String) = L("sensors").byId(id) ?: notFound("Capteur inconnu")
    fun out(s: JSONObject) = s.pick("id", "source", "name", "model", "kind", "roomId", "enabled", "battery", "lastSeen", "configured", "state", "pause")
    // The window counts as open while until lies in the future; until is reported only while it is
    // open.
    fun Call.pairing(): JSONObject {
        val p = bx.sub("pairing")
        val open = p.optLong("until") > now()
        return obj("open" to open, "until" to if (open) p.getLong("until") else null, "bridgeOnline" to p.b("bridgeOnline"))
    }
    // The sensor must expose the property, and that expose's access list must contain the wanted
    // mode ("demande" for reads, "écriture" for writes).
    fun exposed(s: JSONObject, prop: String, access: String): JSONObject {
        val e = s.list("exposes").objs().firstOrNull { it.o("property") == prop } ?: invalid("Propriété inconnue : $prop")
        if (access !in e.list("access").strs()) invalid("Propriété non accessible ($access) : $prop")
        return e
    }
    fun setValue(s: JSONObject, prop: String, v: Any?) {
        // Creates the values entry on first use. A null value is stored as JSON null; at and
        // lastSeen are refreshed.
        val x = s.list("values").objs().firstOrNull { it.o("property") == prop } ?: obj("property" to prop).also { s.list("values").put(it) }
        x.put("value", v ?: NULL).put("at", now())
        s.put("lastSeen", now())
    }
    /** Once the window has been open JOIN_MS, the next sensor within reach has joined: one an opening. */
    fun Call.joins() {
        val p = bx.sub("pairing")
        // joinAt in 1..now means it is set and has been reached. Removing it lets at most one
        // sensor join per opening. With a window opened at time t, a GET at t+5 s adds nothing; at
        // t+9 s the first sensor within reach joins; later GETs add none until the window is
        // reopened.
        if (p.optLong("until") <= now() || p.optLong("joinAt") !in 1..now()) return
        p.remove("joinAt")
        val s = L("discoverableSensors").objs().firstOrNull() ?: return
        L("discoverableSensors").remove(0)
        s.list("values").objs().forEach { it.put("at", now()) }
        L("sensors").put(s.put("lastSeen", now()).put("since", now()))
    }
    get("sensors") { joins(); obj("sensors" to L("sensors").objs().map { out(it) }, "pairing" to pairing()) }
    post("sensors/pairing") {
        // Defaults to 180 seconds; anything outside 1..3600 is refused.
        val sec = body.optInt("seconds", 180).takeIf { it in 1..3600 } ?: invalid("Durée invalide")
        // Reopening restarts both the window and the 8-second count to the next join.
        bx.sub("pairing").put("until", now() + sec * 1000L).put("joinAt", now() + JOIN_MS)
        pairing()
    }
    // Closing sets until to 0. joinAt stays, but joins() returns early once until has passed.
    del("sensors/pairing") { bx.sub("pairing").put("until", 0); pairing() }
    patch("sensors/*") { (id) ->
        val s = sensor(id)
        body.s("name")?.let { s.put("name", it.trim()) }
        body.s("kind")?.let { s.put("kind", it) }
        // A null roomId clears the room; an id that names no room is refused.
        if (body.has("roomId")) s.put("roomId", body.s("roomId")?.also { if (L("rooms").byId(it) == null) invalid("Pièce inconnue") } ?: NULL)
        if (body.has("enabled")) s.put("enabled", body.b("enabled"))
        out(s)
    }
    del("sensors/*") { (id) -> sensor(id); L("sensors").removeWhere { it.id == id }; null }
    get("sensors/*/detail") { (id) ->
        sensor(id).pick("id", "name", "source", "vendor", "model", "friendlyName", "capability", "exposes", "detection", "values", "lastMessage", "state", "since")
    }
    // A read stores the current value again with a fresh time and lastSeen; the value itself does
    // not change.
    post("sensors/*/read") { (id) ->
        val s = sensor(id)
        exposed(s, str("property"), "demande")
        setValue(s, str("property"), s.list("values").objs().firstOrNull { it.o("property") == str("property") }?.opt("value"))
        null
    }
    post("sensors/*/command") { (id) ->
        val s = sensor(id)
        val e = exposed(s, str("property"), "écriture")
        setValue(s, str("property"), body.opt("value"))
        // lastMessage records the payload as {property: value}. The answer tells whether the
        // expose affects detection.
        s.put("lastMessage", obj("payload" to obj(str("property") to body.opt("value")), "at" to now()))
        obj("affectsDetection" to e.b("affectsDetection"))
    }
    post("sensors/*/raw") { (id) ->
        val s = sensor(id)
        val p = body.optJSONObject("payload") ?: JSONObject()
        if (str("action").isBlank()) invalid("Action manquante")
        s.put("lastMessage", obj("payload" to p, "at" to now()))
        // For "set", every payload key is stored as a value without checking the sensor's exposes.
        if (str("action") == "set") p.keys().forEach { setValue(s, it, p.get(it)) }
        null
    }

    // ---- tasks ----
    fun Call.task(id: String) = L("tasks").byId(id) ?: notFound("Cette tâche n'existe plus")
    // An expired lock counts as no lock, though it stays on the task.
    fun Call.lock(t: JSONObject) = t.optJSONObject("lock")?.takeIf { it.getLong("expiresAt") > now() }
    // The caller's own live lock passes; someone else's gives 409 naming the holder.
    fun Call.notLocked(t: JSONObject) { lock(t)?.let { if (it.o("holderId") != actor().first) fail(409, "locked", "${it.o("holder")} modifie cette tâche") } }
    // Validates the draft, then builds a fresh object holding only the listed keys, with absent
    // ones set to JSON null. self is the task being edited, which cannot be its own parent.
    fun Call.draft(d: JSONObject?, self: String?): JSONObject {
        d ?: invalid("Tâche manquante")
        d.o("title").trim().ifEmpty { invalid("Donne un titre à la tâche") }
        val c = d.optJSONObject("content") ?: invalid("Contenu manquant")
        if (c.o("kind") !in CONTENT_KINDS) invalid("Type de contenu inconnu")
        if (c.o("kind") != "question" && L("media").byId(c.s("mediaId")) == null) invalid("Choisis un média")
        if (c.o("kind").endsWith("question") && c.s("questionText").isNullOrBlank()) invalid("Écris la question")
        d.optJSONObject("parent")?.let { p -> if (p.o("taskId") == self || L("tasks").byId(p.o("taskId")) == null) invalid("Tâche parente inconnue") }
        // Only a once schedule has its date and time checked here.
        d.optJSONObject("schedule")?.let { if (it.o("type") == "once") { day(it.s("date")); time(it.s("time")) } }
        d.optJSONArray("skippedDates")?.strs()?.forEach { day(it) }
        return JSONObject().also { t ->
            listOf("title", "schedule", "parent", "content", "visible", "enabled", "skippedDates", "repeat", "escalation").forEach { t.put(it, d.opt(it) ?: NULL) }
            t.put("title", d.o("title").trim()).put("draft", d.b("draft"))
        }
    }
    fun skip(t: JSONObject, date: String, on: Boolean) {
        day(date)
        val list = t.list("skippedDates").strs().toMutableSet().apply { if (on) add(date) else remove(date) }
        t.put("skippedDates", JSONArray(list.sorted()))
    }
    get("tasks") { L("tasks") }
    get("tasks/*") { (id) -> val t = task(id); obj("task" to t, "lock" to lock(t)?.pick("holder", "expiresAt"), "lastRun" to t.opt("lastRun")) }
    post("tasks") {
        // With ?id=, an existing task under that id is returned unchanged, so a repeated create
        // does not duplicate it.
        query["id"]?.let { id -> L("tasks").byId(id)?.let { return@post it } }
        val t = draft(body, query["id"]).put("id", query["id"] ?: newId("task")).put("version", 1).put("createdAt", iso()).put("updatedAt", iso())
        t.also { L("tasks").put(it) }
    }
    // baseVersion must equal the current version; a missing one reads as -1, which never matches
    // since versions start at 1. A task at version 3 saved with baseVersion 3 becomes 4, and a
    // second save with 3 then gets 409. The draft keys overwrite the task, while id, version,
    // createdAt, lock and lastRun keep their values.
    put("tasks/*") { (id) ->
        val t = task(id)
        if (body.optInt("baseVersion", -1) != t.getInt("version")) fail(409, "version_conflict", "La tâche a été modifiée entre-temps")
        notLocked(t)
        val d = draft(body.optJSONObject("task"), id)
        d.keys().forEach { t.put(it, d.get(it)) }
        bump(t)
    }
    del("tasks/*") { (id) ->
        notLocked(task(id))
        // The lock is checked first. Then a task that is the parent of another is refused with
        // 409.
        if (L("tasks").objs().any { it.optJSONObject("parent")?.o("taskId") == id }) fail(409, "has_children", "Cette tâche a des sous-tâches")
        L("tasks").removeWhere { it.id == id }
        null
    }
    post("tasks/*/run") { (id) ->
        val t = task(id)
        val last = t.optJSONObject("lastRun")
        // With the default 10 minutes the window is 600 000 ms. A run started 4 minutes ago still
        // blocks; one started 11 minutes ago is replaced by a new run.
        val window = settings().optInt("defaultAnswerWindowMinutes", 10) * 60_000L
        if (last?.o("outcome") == "running" && last.getLong("at") > now() - window) fail(409, "already_running", "Cette tâche est déjà en cours")
        val runId = newId("run")
        t.put("lastRun", obj("at" to now(), "outcome" to "running", "source" to "manual", "runId" to runId))
        obj("runId" to runId)
    }
    post("tasks/*/flag") { (id) ->
        val t = task(id)
        // Only these three flags can be set; the value is read as a boolean.
        if (str("name") !in setOf("visible", "enabled", "is_periodic")) invalid("Réglage inconnu : ${str("name")}")
        bump(t.put(str("name"), body.b("value")))
    }
    // skipped defaults to true, so a body without it adds the date.
    post("tasks/*/skip") { (id) -> val t = task(id); skip(t, str("date"), body.optBoolean("skipped", true)); obj("task" to bump(t)) }
    post("tasks/*/lock") { (id) ->
        val t = task(id)
        notLocked(t)
        val (me, name) = actor()
        // Takes or renews the lock until now plus editLockMinutes (default 10); the holder may
        // renew its own lock.
        val l = obj("holder" to name, "holderId" to me, "expiresAt" to now() + settings().optInt("editLockMinutes", 10) * 60_000L)
        t.put("lock", l)
        l.pick("holder", "expiresAt")
    }
    // The holder of a live lock removes it. Anyone else goes through notLocked: a live lock held
    // by someone else gives 409, while an expired lock or no lock is simply removed.
    del("tasks/*/lock") { (id) -> val t = task(id); if (lock(t)?.o("holderId") != actor().first) notLocked(t); t.remove("lock"); null }

    // ---- events, planning ----
    fun Call.event(id: String) = L("events").byId(id) ?: notFound("Cet événement n'existe plus")
    // Every schedule type needs a valid time, and a once schedule also needs a date. Only the
    // listed keys are kept.
    fun eventDraft(d: JSONObject?): JSONObject {
        d ?: invalid("Événement manquant")
        d.o("title").trim().ifEmpty { invalid("Donne un titre à l'événement") }
        val s = d.optJSONObject("schedule") ?: invalid("Date manquante")
        if (s.o("type") == "once") day(s.s("date"))
        time(s.s("time"))
        d.s("endTime")?.let { time(it) }
        return d.pick("title", "note", "schedule", "endTime", "reminderMinutes", "visible", "enabled", "skippedDates")
    }
    get("events") { L("events") }
    post("events") { eventDraft(body).put("id", newId("event")).put("version", 1).also { L("events").put(it) } }
    // Versions are checked as for tasks, but events take no edit lock.
    put("events/*") { (id) ->
        val e = event(id)
        if (body.optInt("baseVersion", -1) != e.getInt("version")) fail(409, "version_conflict", "L'événement a été modifié entre-temps")
        val d = eventDraft(body.optJSONObject("event"))
        d.keys().forEach { e.put(it, d.get(it)) }
        e.put("version", e.getInt("version") + 1)
    }
    del("events/*") { (id) -> event(id); L("events").removeWhere { it.id == id }; null }
    post("events/*/skip") { (id) -> val e = event(id); skip(e, str("date"), body.optBoolean("skipped", true)); obj("event" to e.put("version", e.getInt("version") + 1)) }
    // States without a date apply first and dated ones afterwards, since sortedBy puts false
    // first. So a dated state wins: an undated state hiding every occurrence plus a dated one
    // showing a single day leaves that day visible and the others hidden. The occurrence id is
    // uid@date.
    fun Call.planned(source: String, sourceId: String, uid: String, date: LocalDate, base: JSONObject): JSONObject {
        val d = date.toString()
        var visible = base.optBoolean("visible", true)
        var enabled = base.optBoolean("enabled", true)
        L("planningState").objs().filter {
            it.o("source") == source && it.o("sourceId") == sourceId && it.o("uid") == uid && (it.isNull("date") || it.o("date") == d)
        }.sortedBy { !it.isNull("date") }.forEach {
            if (it.has("visible")) visible = it.getBoolean("visible")
            if (it.has("enabled")) enabled = it.getBoolean("enabled")
        }
        return base.put("id", "$uid@$d").put("source", source).put("sourceId", sourceId).put("uid", uid).put("date", d).put("visible", visible).put("enabled", enabled)
    }
    get("planning/events") {
        val from = day(query["from"])
        val to = day(query["to"])
        // Both bounds are required. to must not precede from, and the span is at most 400 days.
        if (to.isBefore(from) || from.plusDays(400).isBefore(to)) invalid("Période invalide")
        val out = mutableListOf<JSONObject>()
        L("events").objs().forEach { e ->
            val sch = e.getJSONObject("schedule")
            val skipped = e.list("skippedDates").strs()
            dates(sch, from, to).filter { it.toString() !in skipped }.forEach { d ->
                out += planned("manual", e.id, e.id, d, obj("title" to e.o("title"), "note" to e.opt("note"), "start" to sch.opt("time"),
                    "end" to e.opt("endTime"), "reminderMinutes" to e.opt("reminderMinutes"), "recurring" to (sch.o("type") != "once"),
                    "visible" to e.optBoolean("visible", true), "enabled" to e.optBoolean("enabled", true)))
            }
        }
        // Disabled calendars are left out. Calendar events are placed on their stored date only;
        // an RRULE sets just the recurring flag and is not expanded.
        L("calendars").objs().filter { it.optBoolean("enabled", true) }.forEach { c ->
            c.list("events").objs().forEach { e ->
                val d = LocalDate.parse(e.getString("date"))
                if (!d.isBefore(from) && !d.isAfter(to)) out += planned("calendar", c.id, e.getString("uid"), d,
                    e.pick("title", "start", "end", "recurring").put("sourceName", c.o("name")).put("color", c.opt("color"))
                        .put("reminderMinutes", c.opt("reminderMinutes") ?: NULL))
            }
        }
        // Sorted by date, then by start time.
        JSONArray(out.sortedWith(compareBy({ it.getString("date") }, { it.o("start") })))
    }
    post("planning/events/state") {
        if (str("source") !in setOf("manual", "calendar")) invalid("Source inconnue")
        if (!body.isNull("date")) day(str("date"))
        // date is compared as text, so a missing date and a JSON null both read "null" and match
        // the same undated state.
        val same = { o: JSONObject -> listOf("source", "sourceId", "uid").all { o.o(it) == str(it) } && o.opt("date").toString() == body.opt("date").toString() }
        val o = L("planningState").objs().firstOrNull(same) ?: body.pick("source", "sourceId", "uid", "date").also { L("planningState").put(it) }
        // Only the flags present in the body are written, so a state can override one flag and
        // leave the other.
        listOf("visible", "enabled").forEach { if (body.has(it)) o.put(it, body.getBoolean(it)) }
        null
    }

    // ---- calendars ----
    fun Call.cal(id: String) = L("calendars").byId(id) ?: notFound("Calendrier inconnu")
    // Neither the url nor the events are returned, only their count.
    fun calOut(c: JSONObject) = c.pick("id", "name", "source", "host", "color", "enabled", "reminderMinutes", "lastSync", "lastError").put("eventCount", c.list("events").length())
    get("calendars") { JSONArray(L("calendars").objs().map { calOut(it) }) }
    post("calendars") {
        val url = body.s("url")
        val ics = body.s("ics")
        if (url == null && ics == null) invalid("Donne l'adresse ou le fichier du calendrier")
        val c = obj("id" to newId("cal"), "name" to str("name").trim().ifEmpty { invalid("Donne un nom au calendrier") },
            "source" to if (url != null) "url" else "file", "host" to url?.let { runCatching { URI(it).host }.getOrNull() }, "url" to url,
            "color" to "#3B7DD8", "enabled" to true, "reminderMinutes" to body.opt("reminderMinutes"), "lastSync" to null, "lastError" to null, "events" to JSONArray())
        // An uploaded file must parse or the calendar is refused. A url calendar is fetched now,
        // and it is still saved when the fetch fails, with the error in lastError.
        if (ics != null) c.put("events", runCatching { parseIcs(ics) }.getOrElse { invalid("Fichier de calendrier illisible") }).put("lastSync", now()) else sync(c)
        L("calendars").put(c)
        calOut(c)
    }
    patch("calendars/*") { (id) ->
        val c = cal(id)
        if (body.has("enabled")) c.put("enabled", body.b("enabled"))
        body.s("name")?.let { c.put("name", it.trim().ifEmpty { invalid("Donne un nom au calendrier") }) }
        if (body.has("reminderMinutes")) c.put("reminderMinutes", body.get("reminderMinutes"))
        calOut(c)
    }
    post("calendars/*/sync") { (id) -> cal(id).let { sync(it); calOut(it) } }
    del("calendars/*") { (id) -> cal(id); L("calendars").removeWhere { it.id == id }; null }

    // ---- templates ----
    fun Call.tpl(id: String) = L("templates").byId(id) ?: notFound("Modèle inconnu")
    // Names are compared ignoring case, skipping the template itself when renaming.
    fun Call.nameFree(n: String, self: String?) { if (L("templates").objs().any { it.o("name").equals(n, true) && it.id != self }) fail(409, "duplicate", "Ce nom existe déjà") }
    get("templates") { JSONArray(L("templates").objs().map { it.pick("id", "name") }) }
    post("templates") {
        val root = task(str("taskId"))
        val n = str("name").trim().ifEmpty { invalid("Donne un nom au modèle") }
        nameFree(n, null)
        val tree = mutableListOf(root)
        var i = 0
        // Collects the task and all its descendants breadth-first, so the root stays first; import
        // relies on that order.
        while (i < tree.size) { val p = tree[i++].id; tree += L("tasks").objs().filter { it.optJSONObject("parent")?.o("taskId") == p } }
        // Each copy drops its lock and lastRun.
        val t = obj("id" to newId("tpl"), "name" to n, "tasks" to tree.map { it.copy().apply { remove("lock"); remove("lastRun") } })
        L("templates").put(t)
        t.pick("id", "name")
    }
    put("templates/*") { (id) -> val t = tpl(id); val n = str("name").trim().ifEmpty { invalid("Donne un nom au modèle") }; nameFree(n, id); t.put("name", n); null }
    del("templates/*") { (id) -> tpl(id); L("templates").removeWhere { it.id == id }; null }
    post("templates/*/import") { (id) ->
        val src = tpl(id).list("tasks").objs()
        // Every task gets a new id. A parent inside the template is remapped to its new id; a
        // parent outside it keeps the old one.
        val ids = src.associate { it.id to newId("task") }
        val made = src.map { s ->
            s.copy().put("id", ids.getValue(s.id)).put("version", 1).put("createdAt", iso()).put("updatedAt", iso()).apply {
                optJSONObject("parent")?.let { p -> ids[p.o("taskId")]?.let { p.put("taskId", it) } }
            }
        }
        val root = made.first()
        // With a schedule, the root becomes a top-level task. Otherwise it needs a parent task
        // that exists, and its schedule is cleared.
        if (body.has("schedule")) root.put("schedule", body.getJSONObject("schedule")).put("parent", NULL)
        else {
            val p = body.optJSONObject("parent") ?: invalid("Planification manquante")
            task(p.o("taskId"))
            root.put("parent", p).put("schedule", NULL)
        }
        made.forEach { L("tasks").put(it) }
        obj("root" to root)
    }

    // ---- media ----
    fun Call.media(id: String) = L("media").byId(id) ?: notFound("Média inconnu")
    fun mediaOut(m: JSONObject) = m.pick("id", "kind", "filename", "size", "mime", "createdAt")
    fun Call.usedBy(id: String) = L("tasks").objs().filter { it.optJSONObject("content")?.o("mediaId") == id }
    get("media") { JSONArray(L("media").objs().map { mediaOut(it) }) }
    post("media") {
        val mime = headers.getFirst("Content-Type")?.substringBefore(';')?.trim().orEmpty()
        // Only the type part of Content-Type counts: "video/mp4; codecs=..." gives "video", and
        // any type other than video or audio gives 415.
        val kind = mime.substringBefore('/').takeIf { it == "video" || it == "audio" } ?: fail(415, "invalid", "Seuls les vidéos et les sons sont acceptés")
        val max = settings().optInt("mediaMaxMb", 0)
        // A mediaMaxMb of 0 or absent means no limit. With 5, anything over 5 242 880 bytes gives
        // 413.
        if (max > 0 && bytes.size > max * 1_048_576L) fail(413, "too_large", "Fichier trop lourd (au plus $max Mo)")
        val m = obj("id" to newId("media"), "kind" to kind, "filename" to URLDecoder.decode(headers.getFirst("x-filename") ?: "media", "UTF-8"),
            "size" to bytes.size, "mime" to mime, "createdAt" to iso(), "data" to b64(bytes))
        L("media").put(m)
        mediaOut(m)
    }
    patch("media/*") { (id) -> mediaOut(media(id).put("filename", str("filename").trim().ifEmpty { invalid("Donne un nom au fichier") })) }
    get("media/*/tasks") { (id) -> media(id); JSONArray(usedBy(id).map { obj("title" to it.o("title")) }) }
    del("media/*") { (id) ->
        media(id)
        val used = usedBy(id)
        // A media entry in use is refused unless ?detach=1; with it, each task using it loses its
        // mediaId and has its version bumped.
        if (used.isNotEmpty() && query["detach"] != "1") fail(409, "media_in_use", "Ce média sert à ${used.size} tâche(s)")
        used.forEach { bump(it.apply { getJSONObject("content").put("mediaId", NULL) }) }
        L("media").removeWhere { it.id == id }
        null
    }
    get("media/*/file") { (id) -> media(id).let { ranged(this, unb64(it.o("data")), it.o("mime")) } }

    // ---- escalations, journals ----
    get("escalations") { L("escalations") }
    get("journal") {
        // kinds is a comma list with empty items dropped. from and to are inclusive bounds on at,
        // and a non-numeric bound is ignored. Entries come newest first, at most limit of them
        // (500 by default).
        val kinds = query["kinds"]?.split(',')?.filter { it.isNotEmpty() }
        val from = query["from"]?.toLongOrNull()
        val to = query["to"]?.toLongOrNull()
        JSONArray(L("journal").objs().filter {
            (kinds == null || it.o("kind") in kinds) && (from == null || it.getLong("at") >= from) && (to == null || it.getLong("at") <= to)
        }.sortedByDescending { it.getLong("at") }.take(query["limit"]?.toIntOrNull() ?: 500))
    }
    // TechJournal.parsePage reads two longs under a blank key: each entry carries "" = its time.
    get("tech-journal") { page(L("techJournal"), this).also { p -> p.getJSONArray("entries").objs().forEach { it.put("", it.getLong("at")) } } }

    // ---- backup, restore, WebDAV ----
    fun Call.bk() = bx.sub("backup")
    fun Call.copies(dest: String) = bk().sub("copies").list(dest)
    fun Call.dest(id: String?) = bk().list("destinations").byId(id)
    // A WebDAV destination is usable once tested with no error; any other destination uses its
    // available flag.
    fun Call.usable(d: JSONObject) = if (d.o("kind") == "webdav")
        bk().optJSONObject("webdav")?.let { !it.isNull("testedAt") && it.isNull("lastError") } ?: false
    else d.b("available")
    // The first matching case decides: no setup or an unknown destination gives 2, an unusable
    // destination 3, no backup yet 1, a failed last backup 3, and otherwise 0.
    fun Call.status(): JSONObject {
        val k = bk()
        val setup = k.optJSONObject("setup")
        val last = k.optJSONObject("last")
        val d = dest(setup?.o("destination"))
        val (severity, message) = when {
            setup == null || d == null -> 2 to "Aucune sauvegarde n'est configurée"
            !usable(d) -> 3 to "La destination « ${d.o("label")} » est indisponible"
            last == null -> 1 to "Aucune sauvegarde faite pour l'instant"
            !last.b("ok") -> 3 to "La dernière sauvegarde a échoué"
            else -> 0 to "Sauvegarde à jour"
        }
        return obj("configured" to (setup != null), "severity" to severity, "message" to message, "last" to last, "setup" to setup,
            "passwordSet" to !k.isNull("password"), "remindersOff" to k.b("remindersOff"),
            "unprotected" to (d != null && !d.b("protected")))
    }
    // Each key is deep-copied through JSON text, so later edits to the box do not change a stored
    // backup.
    fun Call.snapshot() = JSONObject().also { s -> SNAP.forEach { k -> bx.opt(k)?.let { s.put(k, JSONObject("{\"v\":$it}").get("v")) } } }
    get("backup/status") { status() }
    get("backup/destinations") {
        val sel = bk().optJSONObject("setup")?.o("destination")
        obj("destinations" to bk().list("destinations").objs().map {
            it.pick("id", "kind", "label", "protected", "reason", "format").put("available", usable(it)).put("selected", it.id == sel).put("copies", copies(it.id).length())
        })
    }
    put("backup/settings") {
        val k = bk()
        val d = dest(str("destination")) ?: invalid("Destination inconnue")
        if (!usable(d)) fail(409, "unavailable", "Cette destination est indisponible")
        if (str("schedule") !in setOf("off", "daily", "weekly")) invalid("Fréquence inconnue")
        time(str("time"))
        // A new password needs at least 8 characters; without one in the body, a stored password
        // is required.
        body.s("password")?.let { if (it.length < 8) invalid("Le mot de passe de sauvegarde doit faire au moins 8 caractères"); k.put("password", it) }
        if (k.isNull("password")) invalid("Choisis un mot de passe de sauvegarde")
        val prev = k.optJSONObject("setup")?.o("destination")
        var transfer: JSONObject? = null
        // Switching destination moves the old copies to the new one and empties the old list;
        // transfer reports how many configs and videos moved.
        if (prev != null && prev != d.id && copies(prev).length() > 0) {
            val moved = copies(prev).objs()
            moved.forEach { copies(d.id).put(it) }
            k.sub("copies").put(prev, JSONArray())
            transfer = obj("from" to prev, "fromLabel" to dest(prev)?.o("label"), "configs" to moved.size,
                "videos" to moved.sumOf { it.optInt("videos") }, "removedFromSource" to true)
        }
        k.put("setup", obj("destination" to d.id, "schedule" to str("schedule"), "time" to str("time")))
        status().put("transfer", transfer ?: NULL)
    }
    put("backup/reminders") { bk().put("remindersOff", !body.b("enabled")); status() }
    post("backup/run") {
        val k = bk()
        val setup = k.optJSONObject("setup") ?: fail(409, "not_configured", "Configure d'abord la sauvegarde")
        val d = dest(setup.o("destination")) ?: fail(409, "not_configured", "Configure d'abord la sauvegarde")
        val videos = L("media").length()
        // An unusable destination records a failed last backup and stores no copy.
        val last = if (!usable(d)) obj("at" to now(), "ok" to false, "videosCopied" to 0, "videosRemoved" to 0, "problems" to listOf("Destination « ${d.o("label")} » indisponible"))
        else {
            // The copy holds the SHA-256 of the backup password as its check, the media count and
            // a snapshot. Its name uses the ISO time cut to seconds, with colons removed.
            copies(d.id).put(obj("name" to "haa-${iso().take(19).replace(":", "")}.db", "createdAt" to now(), "schema" to 1,
                "check" to sha256(k.getString("password").toByteArray()), "videos" to videos, "data" to snapshot()))
            obj("at" to now(), "ok" to true, "videosCopied" to videos, "videosRemoved" to 0, "problems" to JSONArray())
        }
        k.put("last", last)
        last
    }
    del("backup/copies/*") { (d) -> dest(d) ?: notFound("Destination inconnue"); bk().sub("copies").put(d, JSONArray()); null }
    get("backup/list") { obj("backups" to copies(query["destination"].orEmpty()).objs().map { it.pick("name", "createdAt", "schema") }) }
    post("restore") {
        val list = copies(str("destination")).objs()
        // Takes the copy named by config, or otherwise the newest copy by createdAt.
        val copy = (body.s("config")?.let { n -> list.firstOrNull { it.o("name") == n } } ?: list.maxByOrNull { it.getLong("createdAt") })
            ?: notFound("Aucune sauvegarde à cet endroit")
        if (copy.o("check") != sha256(str("password").toByteArray())) fail(422, "wrong_password", "Mot de passe de sauvegarde incorrect")
        // Restore is refused once the box holds any task, after the password has been checked.
        if (L("tasks").length() > 0) fail(409, "not_empty", "Ce boîtier contient déjà des tâches")
        val data = copy.getJSONObject("data")
        SNAP.forEach { k -> data.opt(k)?.let { bx.put(k, JSONObject("{\"v\":$it}").get("v")) } }
        // done and total count only the entries of array keys; settings, being an object, adds
        // nothing. The restore is reported as done at once.
        val n = SNAP.sumOf { bx.optJSONArray(it)?.length() ?: 0 }
        bk().put("restore", obj("state" to "done", "message" to "Restauration terminée", "done" to n, "total" to n))
        null
    }
    get("restore/status") { bk().optJSONObject("restore") ?: obj("state" to "idle") }
    post("backup/export") {
        val pw = bk().s("password") ?: fail(409, "no_password", "Choisis d'abord un mot de passe de sauvegarde")
        // The exported file is the JSON of the schema, time, password check and snapshot.
        Raw(obj("schema" to 1, "createdAt" to now(), "check" to sha256(pw.toByteArray()), "data" to snapshot()).bytes(), "application/octet-stream")
    }
    put("restore/stage") {
        val j = runCatching { JSONObject(String(bytes)) }.getOrNull()?.takeIf { it.has("check") && it.optJSONObject("data") != null }
            ?: invalid("Ce fichier n'est pas une sauvegarde lisible")
        val c = obj("name" to "import-${iso().take(19).replace(":", "")}.db", "createdAt" to j.optLong("createdAt", now()), "schema" to j.optInt("schema"),
            "check" to j.getString("check"), "data" to j.getJSONObject("data"))
        // Staged files go under the destination "upload", so a restore that names "upload" finds
        // them.
        copies("upload").put(c)
        c.pick("name", "createdAt", "schema")
    }
    fun dav(w: JSONObject?) = obj("webdav" to w?.pick("url", "username", "testedAt", "lastError"))
    // The test only checks that a password is present; testedAt is set either way.
    fun test(w: JSONObject) = w.put("testedAt", now()).put("lastError", if (w.s("password").isNullOrEmpty()) "Mot de passe manquant" else NULL)
    get("backup/webdav") { dav(bk().optJSONObject("webdav")) }
    put("backup/webdav") {
        val url = str("url").trim()
        if (!url.startsWith("https://")) invalid("L'adresse doit commencer par https://")
        val user = str("username").trim().ifEmpty { invalid("Donne l'identifiant") }
        val w = bk().sub("webdav").put("url", url).put("username", user)
        // Without a password in the body, the stored one is kept.
        body.s("password")?.let { w.put("password", it) }
        dav(test(w))
    }
    post("backup/webdav/test") { dav(test(bk().optJSONObject("webdav") ?: notFound("Aucun WebDAV configuré"))) }
    del("backup/webdav") { bk().remove("webdav"); null }
    // Only a call without a grant may format. The key is found by its format.device; formatting
    // makes it available and protected, drops reason and format, and empties its copies.
    post("backup/usb/format") {
        if (grant != null) fail(403, "forbidden", "Réservé au compte principal")
        val d = bk().list("destinations").objs().firstOrNull { it.optJSONObject("format")?.o("device") == str("device") } ?: notFound("Clé USB introuvable")
        d.put("available", true).put("protected", true).put("reason", NULL).remove("format")
        bk().sub("copies").put(d.id, JSONArray())
        obj("message" to "Clé « ${d.o("label")} » formatée")
    }
}
