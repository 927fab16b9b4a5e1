/*
 * Stands in for the server's /api routes that core/ApiClient, LoginFlow and the app update call:
 * accounts and TOTP, tablet pairing, alerts, installation, maintenance, household and box status,
 * aidants, calls and waiting room, and the release check and download (with Range).
 * Paths here are given without the leading "api/".
 */
package fr.alvoro.stubs

import fr.alvoro.stubs.StubServer.Companion.DAY
import fr.alvoro.stubs.StubServer.Companion.HOUR
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

internal fun StubServer.serverRoutes() = Router().apply {
    fun pwOk(p: String) { if (p.length < 8) invalid("Le mot de passe doit faire au moins 8 caractères") }
    fun loginFree(login: String) {
        if (login.isEmpty()) invalid("Choisis un identifiant")
        if (users.objs().any { it.o("login") == login }) fail(409, "login_taken", "Cet identifiant est déjà pris", "login_taken")
    }
    fun invitation() = obj("code" to code8(), "createdAt" to now(), "expiresAt" to now() + 7 * DAY)
    fun name(uid: String?) = users.byId(uid)?.o("displayName").orEmpty()

    // ---- accounts ----
    post("login") { signIn(checkLogin(body)) }
    post("refresh") { signIn(user(refreshTokens.remove(str("refreshToken")) ?: fail(401, "unauthorized", "Session expirée : reconnecte-toi."))) }
    post("logout") { session(); sessions.remove(bearer); refreshTokens.remove(str("refreshToken")); null }
    post("password") {
        val u = me()
        if (u.o("password") != str("oldPassword")) fail(403, "wrong_password", "Mot de passe actuel incorrect")
        pwOk(str("newPassword"))
        u.put("password", str("newPassword")).put("mustChangePassword", false)
        refreshTokens.values.removeIf { it == u.id }
        obj("refreshToken" to token().also { refreshTokens[it] = u.id })
    }
    post("password/forgot") {
        val u = users.objs().firstOrNull { it.o("login") == str("login").trim() }
        val h = u?.s("householdId")?.let { household(it) }
        when (u?.o("role")) {
            "aidant" -> {
                root.list("passwordRequests").put(obj("id" to newId("pwr"), "userId" to u.id, "householdId" to h?.id,
                    "login" to u.o("login"), "displayName" to u.o("displayName"), "createdAt" to now()))
                obj("kind" to "aidant", "principalName" to name(h?.s("principalId")))
            }
            "principal" -> obj("kind" to "principal", "emailSent" to !u.s("email").isNullOrBlank())
            else -> obj("kind" to "other")
        }
    }
    post("installer/totp/start") {
        val u = installer()
        val secret = Totp.newSecret().also { u.put("totpPending", it) }
        obj("secret" to secret, "otpauthUrl" to "otpauth://totp/HAA:${URLEncoder.encode(u.o("login"), "UTF-8")}?secret=$secret&issuer=HAA")
    }
    post("installer/totp/confirm") {
        val u = installer()
        val secret = u.s("totpPending") ?: fail(409, "no_setup", "Aucune double authentification en préparation")
        if (!Totp.verify(secret, str("code"))) fail(422, "totp_invalid", "Code incorrect", "totp_invalid")
        u.put("totpSecret", secret).put("totpEnabled", true).remove("totpPending")
        null
    }
    get("me") { val u = me(); obj("user" to account(u), "householdClosing" to u.s("householdId")?.let { household(it).opt("closing") }) }

    // ---- tablet pairing ----
    val requests = root.list("tabletRequests")
    fun Call.request(): JSONObject {
        val u = me()
        if (u.optInt("pairingMisses") >= 5) fail(429, "too_many_attempts", "Trop d'essais", "too_many_attempts")
        val r = if (body.has("code")) requests.objs().firstOrNull { it.o("code") == str("code") && it.o("status") == "pending" }
        else requests.objs().firstOrNull { it.o("requestId") == str("requestId") && it.o("secret") == str("secret") }
        if (r == null) { u.put("pairingMisses", u.optInt("pairingMisses") + 1); notFound("Demande de jumelage inconnue") }
        if (r.getLong("expiresAt") < now()) fail(410, "expired", "Cette demande a expiré", "expired")
        u.put("pairingMisses", 0)
        return r
    }
    post("tablets/pairing") {
        val r = obj("requestId" to newId("req"), "secret" to token(), "code" to code8(), "expiresAt" to now() + 600_000,
            "tabletId" to str("tabletId").ifEmpty { newId("tablet") }, "deviceName" to str("deviceName"), "status" to "pending")
        requests.put(r)
        r.pick("requestId", "secret", "code", "expiresAt")
    }
    post("tablets/pairing/poll") {
        val r = requests.objs().firstOrNull { it.o("requestId") == str("requestId") && it.o("secret") == str("secret") }
            ?: notFound("Demande de jumelage inconnue")
        if (r.o("status") == "approved") r.pick("status", "tablet", "tabletToken")
        else obj("status" to if (r.getLong("expiresAt") < now()) "expired" else "pending", "expiresAt" to r.getLong("expiresAt"))
    }
    post("tablets/pairing/lookup") { myHousehold(); request().let { obj("requestId" to it.o("requestId"), "deviceName" to it.o("deviceName"), "expiresAt" to it.getLong("expiresAt")) } }
    post("tablets/pairing/approve") {
        val h = myHousehold()
        val r = request()
        if (r.o("status") != "pending") fail(409, "already_approved", "Cette tablette est déjà jumelée")
        val label = str("label").trim().ifEmpty { invalid("Donne un nom à la tablette") }
        val tid = r.getString("tabletId")
        val taken = tabletsOf(h.id).filter { it.o("label").equals(label, true) && it.id != tid }
        if (taken.isNotEmpty() && !body.b("replace")) fail(409, "label_taken", "Une tablette porte déjà ce nom", "label_taken")
        (taken.map { it.id } + tid).forEach { removeTablet(it) }
        val t = obj("id" to tid, "label" to label, "householdId" to h.id, "token" to token())
        tablets.put(t)
        sessions[t.getString("token")] = tabletSession(t)
        r.put("status", "approved").put("tablet", t.pick("id", "label")).put("tabletToken", t.getString("token"))
        null
    }
    get("tablets") { obj("tablets" to tabletsOf(myHousehold().id).map { it.pick("id", "label") }) }
    del("tablets/*") { (id) -> if (tabletsOf(myHousehold().id).none { it.id == id }) notFound("Tablette inconnue"); removeTablet(id); null }
    get("presence") { val h = myHousehold(); obj("tabletOnline" to (tabletsOf(h.id).any { it.id == query["room"] } && online("tablet:" + query["room"]))) }

    // ---- alerts, devices ----
    val alerts = root.list("alerts")
    get("alerts") {
        val h = myHousehold()
        obj("alerts" to alerts.objs().filter { it.o("householdId") == h.id && !it.b("dismissed") }
            .map { it.pick("id", "tabletId", "label", "detail", "createdAt") }, "boxOutage" to boxOf(h)?.opt("outage"))
    }
    post("alerts/*/dismiss") { (id) ->
        val h = myHousehold()
        (alerts.objs().firstOrNull { it.id == id && it.o("householdId") == h.id } ?: notFound("Alerte inconnue")).put("dismissed", true)
        null
    }
    post("alert") {
        val s = session()
        if (s.o("kind") != "tablet") fail(403, "forbidden", "Réservé aux tablettes")
        alerts.put(obj("id" to newId("alert"), "tabletId" to s.getString("tabletId"), "householdId" to s.getString("householdId"),
            "kind" to str("kind"), "label" to str("label"), "detail" to str("detail"), "createdAt" to now()))
        null
    }
    post("devices") { me().put("fcmToken", str("fcmToken")); null }

    // ---- installation ----
    fun Call.own(hid: String) = household(hid).also { if (it.o("installerId") != installer().id) fail(403, "forbidden", "Cette maison ne te concerne pas") }
    fun Call.notActive(h: JSONObject) { if (!h.isNull("principalId")) fail(409, "already_active", "Cette maison est déjà activée") }
    get("installer/households") { val u = installer(); obj("households" to households.objs().filter { it.o("installerId") == u.id }.map { it.pick("id", "name") }) }
    post("install/pair") {
        val inst = if (bearer != null) installer() else null
        val b = labelBox(str("labelId"), str("secret"))
        if (!b.isNull("householdId")) fail(409, "already_installed", "Ce boîtier appartient déjà à une maison", "already_installed")
        val prev = body.s("pairingToken")?.let { pairings[it] }?.takeIf { it.o("boxId") == b.id }
        pairings.values.removeIf { it.o("boxId") == b.id }
        val p = obj("boxId" to b.id, "installerId" to (inst?.id ?: prev?.s("installerId")), "expiresAt" to now() + 600_000)
        val t = token().also { pairings[it] = p }
        obj("boxId" to b.id, "pairingToken" to t, "expiresAt" to p.getLong("expiresAt"), "boxOnline" to b.b("online"))
    }
    post("install/integrate") {
        val p = pairings[str("pairingToken")] ?: notFound("Appairage inconnu : recommence depuis l'étiquette")
        if (p.getLong("expiresAt") < now()) fail(410, "expired", "L'appairage a expiré : recommence depuis l'étiquette", "expired")
        val b = boxById(p.getString("boxId"))
        val name = str("householdName").trim().ifEmpty { invalid("Donne un nom à la maison") }
        if (!b.b("online")) fail(409, "box_unreachable", "Le boîtier ne répond pas", "box_unreachable")
        pairings.remove(str("pairingToken"))
        val h = obj("id" to newId("h"), "name" to name, "boxId" to b.id, "installerId" to p.s("installerId"), "createdAt" to now(),
            "principalId" to null, "invitation" to invitation(), "blocked" to JSONArray(), "journal" to JSONArray())
        households.put(h)
        b.put("householdId", h.id)
        log(h, "household.created", p.s("installerId")?.let { user(it) })
        obj("invitation" to h.getJSONObject("invitation").pick("code", "expiresAt"), "household" to h.pick("id", "name"), "boxId" to b.id)
    }
    post("install/activate") {
        val code = str("code").uppercase().filter { it.isLetterOrDigit() }
        val h = households.objs().firstOrNull { it.optJSONObject("invitation")?.o("code") == code } ?: notFound("Code d'invitation inconnu")
        if (h.getJSONObject("invitation").getLong("expiresAt") < now()) fail(410, "expired", "Ce code d'invitation a expiré", "expired")
        loginFree(str("login").trim())
        pwOk(str("password"))
        val u = obj("id" to newId("u"), "login" to str("login").trim(), "password" to str("password"), "role" to "principal",
            "displayName" to str("displayName").trim().ifEmpty { invalid("Indique ton nom") }, "householdId" to h.id,
            "rights" to JSONArray(), "email" to body.s("email"))
        users.put(u)
        h.put("principalId", u.id).put("invitation", NULL)
        log(h, "principal.activated", u)
        signIn(u)
    }
    post("installer/households/*/cancel") { (id) ->
        val h = own(id).also { notActive(it) }
        boxOf(h)?.put("householdId", NULL)
        households.removeWhere { it.id == h.id }
        null
    }
    post("installer/households/*/invitation") { (id) ->
        val h = own(id).also { notActive(it) }
        val inv = invitation().also { h.put("invitation", it) }
        log(h, "invitation.renewed", me())
        inv.pick("code", "expiresAt")
    }
    get("installer/invitations") {
        val u = installer()
        obj("invitations" to households.objs().filter { it.o("installerId") == u.id && it.optJSONObject("invitation") != null }.map {
            val inv = it.getJSONObject("invitation")
            obj("householdId" to it.id, "householdName" to it.o("name"), "createdAt" to inv.getLong("createdAt"),
                "expiresAt" to inv.getLong("expiresAt"), "expired" to (inv.getLong("expiresAt") < now()))
        })
    }
    get("installer/journal") { page(viewable(query["householdId"].orEmpty()).list("journal"), this) }

    // ---- maintenance ----
    fun out(m: JSONObject) = live(m).pick("id", "status", "expiresAt", "suspendEscalation", "householdId")
    fun Call.ownM(id: String) = (maintenances.byId(id) ?: notFound("Maintenance inconnue")).also { if (it.o("installerId") != installer().id) notFound("Maintenance inconnue") }
    fun Call.hhM(id: String): Pair<JSONObject, JSONObject> {
        val (u, h) = principal()
        return u to ((maintenances.byId(id)?.takeIf { it.o("householdId") == h.id } ?: notFound("Maintenance inconnue")))
    }
    fun end(m: JSONObject, by: JSONObject) {
        if (live(m).o("status") !in setOf("requested", "granted")) return
        m.put("status", "ended")
        log(household(m.getString("householdId")), "maintenance.ended", by)
    }
    post("installer/maintenance") {
        val u = installer()
        val h = if (body.has("householdId")) own(str("householdId"))
        else household(labelBox(str("labelId"), str("secret")).s("householdId") ?: notFound("Ce boîtier n'est dans aucune maison"))
        if (u.id in h.list("blocked").strs()) fail(403, "blocked", "Cette maison a bloqué tes demandes", "blocked")
        val auto = h.isNull("principalId") && h.o("installerId") == u.id
        val m = obj("id" to newId("m"), "installerId" to u.id, "householdId" to h.id, "reason" to str("reason"), "requestedAt" to now(),
            "status" to if (auto) "granted" else "requested", "expiresAt" to if (auto) now() + 2 * HOUR else null, "suspendEscalation" to false)
        maintenances.put(m)
        log(h, "maintenance.requested", u, obj("reason" to str("reason")))
        if (auto) log(h, "maintenance.granted", null)
        out(m)
    }
    get("installer/maintenance/*") { (id) -> out(ownM(id)) }
    post("installer/maintenance/*/end") { (id) -> end(ownM(id), me()); null }
    post("installer/maintenance/*/token") { (id) ->
        val m = live(ownM(id))
        if (m.o("status") != "granted") fail(403, "not_granted", "La maintenance n'est pas accordée")
        val exp = minOf(m.getLong("expiresAt"), now() + HOUR)
        val t = token()
        sessions[t] = obj("kind" to "maintenance", "maintenanceId" to m.id, "householdId" to m.getString("householdId"),
            "installerId" to m.getString("installerId"), "expiresAt" to exp)
        obj("token" to t, "expiresAt" to exp, "householdId" to m.getString("householdId"))
    }
    get("household/maintenance") {
        val (_, h) = principal()
        obj("sessions" to maintenances.objs().filter { it.o("householdId") == h.id }.map {
            live(it).pick("id", "reason", "status", "requestedAt", "expiresAt", "suspendEscalation").put("installerName", name(it.s("installerId")))
        }, "blocked" to h.list("blocked").strs().map { obj("installerId" to it, "installerName" to name(it)) })
    }
    get("household/maintenance/active") {
        val h = myHousehold()
        val m = maintenances.objs().firstOrNull { it.o("householdId") == h.id && live(it).o("status") == "granted" }
        obj("active" to m?.let { obj("installerName" to name(it.s("installerId")), "expiresAt" to it.getLong("expiresAt"), "suspendEscalation" to it.b("suspendEscalation")) })
    }
    post("household/maintenance/*/grant") { (id) ->
        val (u, m) = hhM(id)
        if (live(m).o("status") != "requested") fail(409, "not_pending", "Cette demande n'est plus en attente")
        m.put("status", "granted").put("expiresAt", now() + 2 * HOUR).put("suspendEscalation", body.b("suspendEscalation"))
        log(household(m.getString("householdId")), "maintenance.granted", u)
        null
    }
    post("household/maintenance/*/refuse") { (id) ->
        val (u, m) = hhM(id)
        if (live(m).o("status") != "requested") fail(409, "not_pending", "Cette demande n'est plus en attente")
        val h = household(m.getString("householdId"))
        m.put("status", "refused")
        log(h, "maintenance.refused", u)
        if (body.b("block") && m.getString("installerId") !in h.list("blocked").strs()) {
            h.list("blocked").put(m.getString("installerId"))
            log(h, "maintenance.blocked", u)
        }
        null
    }
    post("household/maintenance/*/end") { (id) -> val (u, m) = hhM(id); end(m, u); null }
    post("household/maintenance/blocks/*/remove") { (iid) ->
        val (u, h) = principal()
        if (iid !in h.list("blocked").strs()) notFound("Installateur non bloqué")
        h.put("blocked", JSONArray(h.list("blocked").strs() - iid))
        log(h, "maintenance.unblocked", u)
        null
    }

    // ---- household, box ----
    get("household/box") {
        val b = boxOf(myHousehold())
        obj("box" to b?.let {
            val on = it.b("online")
            obj("state" to if (it.b("quarantine")) "quarantine" else if (on) "online" else "offline", "labelId" to it.o("labelId"), "lastSeenAt" to if (on) now() else it.opt("lastSeenAt"))
        })
    }
    get("box/local-address") {
        val h = query["householdId"]?.let { viewable(it) } ?: myHousehold()
        val b = boxOf(h)?.takeIf { it.b("online") } ?: notFound("Adresse locale du boîtier inconnue")
        obj("ip" to "127.0.0.1", "port" to boxUrlOf(b).substringAfterLast(':').toInt())
    }
    post("household/box/accept-reset") {
        val (u, h) = principalPw()
        val b = boxOf(h)?.takeIf { it.b("quarantine") } ?: fail(409, "not_quarantined", "Le boîtier n'est pas en quarantaine")
        b.remove("quarantine")
        log(h, "box.state_changed", u, obj("state" to "reset_accepted"))
        null
    }
    post("household/box/release") {
        val (u, h) = principalPw()
        boxOf(h)?.put("householdId", NULL) ?: notFound("Aucun boîtier dans cette maison")
        h.put("boxId", NULL)
        log(h, "box.state_changed", u, obj("state" to "released"))
        null
    }
    post("household/box/replace") {
        val (u, h) = principalPw()
        val nb = labelBox(str("labelId"), str("secret"))
        if (!nb.isNull("householdId")) fail(409, "already_installed", "Ce boîtier appartient déjà à une maison", "already_installed")
        boxOf(h)?.put("householdId", NULL)
        nb.put("householdId", h.id)
        h.put("boxId", nb.id)
        log(h, "household.box_replaced", u)
        null
    }
    post("household/box/wifi-authorization") {
        val u = me()
        val h = if (body.has("householdId")) {
            val h = viewable(str("householdId"))
            if (u.o("role") != "installer" || !Totp.verify(u.o("totpSecret"), str("totp")))
                fail(403, "totp_invalid", "Code d'authentification incorrect", "totp_invalid")
            h
        } else principalPw().second
        val b = boxOf(h) ?: notFound("Aucun boîtier dans cette maison")
        val a = obj("authorization" to token(), "boxId" to b.id, "nonce" to str("nonce").ifEmpty { invalid("Défi manquant") }, "expiresAt" to now() + 300_000)
        root.list("wifiAuthorizations").put(a)
        log(h, "box.wifi_reconfiguration_authorized", u)
        a.pick("authorization", "expiresAt")
    }
    get("household/diagnostic") { diagnose(query["householdId"]?.let { viewable(it) } ?: myHousehold()) }
    post("household/principal") {
        val (u, h) = principalPw()
        val t = members(h).firstOrNull { it.id == str("userId") && it.id != u.id } ?: notFound("Compte inconnu")
        t.put("role", "principal").put("disabled", false)
        u.put("role", "aidant").put("disabled", body.b("disableFormer"))
        h.put("principalId", t.id)
        log(h, "household.principal_changed", u, obj("to" to t.o("displayName")))
        null
    }
    post("household/closure") {
        val (u, h) = principalPw()
        val c = obj("requestedAt" to now(), "scheduledAt" to now() + 30 * DAY).also { h.put("closing", it) }
        log(h, "household.closure_requested", u)
        obj("closing" to c)
    }
    post("household/closure/cancel") {
        val (u, h) = principalPw()
        if (h.optJSONObject("closing") == null) fail(409, "not_closing", "Aucune clôture en cours")
        h.put("closing", NULL)
        log(h, "household.closure_cancelled", u)
        null
    }
    get("household/journal") { page(myHousehold().list("journal"), this) }
    val pwRequests = root.list("passwordRequests")
    get("household/password-requests") {
        val (_, h) = principal()
        obj("requests" to pwRequests.objs().filter { it.o("householdId") == h.id }.map { it.pick("id", "userId", "login", "displayName", "createdAt") })
    }
    post("household/password-requests/*/dismiss") { (id) ->
        val (_, h) = principal()
        if (pwRequests.objs().none { it.id == id && it.o("householdId") == h.id }) notFound("Demande inconnue")
        pwRequests.removeWhere { it.id == id }
        null
    }

    // ---- aidants ----
    fun Call.aidant(id: String): Pair<JSONObject, JSONObject> {
        val (u, h) = principal()
        return u to (members(h).firstOrNull { it.id == id } ?: notFound("Compte inconnu"))
    }
    get("aidants") { obj("aidants" to members(myHousehold()).map { it.pick("id", "login", "displayName", "role", "disabled", "rights") }) }
    get("profiles") { session(); obj("profiles" to root.getJSONObject("profiles")) }
    post("aidants") {
        val (_, h) = principal()
        loginFree(str("login").trim())
        pwOk(str("password"))
        val rights = root.getJSONObject("profiles").optJSONArray(str("profile")) ?: invalid("Profil inconnu")
        users.put(obj("id" to newId("u"), "login" to str("login").trim(), "password" to str("password"), "role" to "aidant",
            "displayName" to str("displayName").trim().ifEmpty { str("login").trim() }, "householdId" to h.id,
            "rights" to JSONArray(rights.strs()), "mustChangePassword" to true, "disabled" to false))
        null
    }
    put("aidants/*") { (id) ->
        val (u, a) = aidant(id)
        if (a.id == u.id && (body.has("disabled") || body.has("rights"))) fail(409, "principal", "Le compte principal garde tous ses droits")
        body.optJSONArray("rights")?.let { a.put("rights", it) }
        if (body.has("disabled")) a.put("disabled", body.b("disabled"))
        body.s("displayName")?.let { a.put("displayName", it.trim()) }
        if (a.b("disabled")) sessions.values.removeIf { it.o("userId") == a.id }
        null
    }
    post("aidants/*/password") { (id) ->
        val (_, a) = aidant(id)
        pwOk(str("password"))
        a.put("password", str("password")).put("mustChangePassword", true)
        pwRequests.removeWhere { it.o("userId") == a.id }
        null
    }
    del("aidants/*") { (id) ->
        val (u, a) = aidant(id)
        if (a.id == u.id) fail(409, "principal", "Le compte principal ne peut pas être supprimé")
        users.removeWhere { it.id == a.id }
        sessions.values.removeIf { it.o("userId") == a.id }
        refreshTokens.values.removeIf { it == a.id }
        null
    }

    // ---- calls, waiting room ----
    val calls = root.list("calls")
    fun Call.who(): Triple<String, String, JSONObject> {
        val h = myHousehold()
        val s = sess!!
        return if (s.o("kind") == "tablet") Triple("tablet", tablets.byId(s.getString("tabletId"))?.o("label").orEmpty(), h)
        else Triple("aidant-" + s.getString("userId"), name(s.getString("userId")), h)
    }
    fun Call.call(id: String?) = calls.objs().firstOrNull { it.id == id && it.o("householdId") == myHousehold().id } ?: notFound("Appel inconnu")
    post("token") {
        val (ident, nm, h) = who()
        val room = str("room")
        if (tabletsOf(h.id).none { it.id == room } && calls.objs().none { it.o("room") == room && it.o("householdId") == h.id })
            notFound("Salle inconnue")
        obj("token" to lk(room, ident, nm))
    }
    post("call") {
        val u = me()
        val (ident, nm, h) = who()
        val to = str("toId")
        val room = when {
            tabletsOf(h.id).any { it.id == to } -> to
            members(h).any { it.id == to && it.id != u.id } -> newId("call")
            else -> notFound("Correspondant inconnu")
        }
        val c = obj("id" to newId("call"), "room" to room, "fromId" to u.id, "toId" to to, "householdId" to h.id, "status" to "ringing", "at" to now())
        calls.put(c)
        obj("callId" to c.id, "room" to room, "token" to lk(room, ident, nm))
    }
    get("call/status") { obj("status" to call(query["callId"]).o("status")) }
    post("call/cancel") { call(str("callId")).put("status", "cancelled"); null }
    post("call/decline") { call(str("callId")).put("status", "declined"); null }
    fun Call.presenceKey(): String { val s = session(); myHousehold(); return if (s.o("kind") == "tablet") "tablet:" + s.getString("tabletId") else "aidant:" + s.getString("userId") }
    post("waiting-room/ping") { presence[presenceKey()] = obj("at" to now(), "inCall" to body.b("inCall")); obj("intervalSeconds" to 20) }
    post("waiting-room/leave") { presence.remove(presenceKey()); null }
    get("waiting-room") {
        val h = myHousehold()
        fun inCall(k: String) = online(k) && presence.getValue(k).b("inCall")
        obj("aidants" to members(h).filter { !it.b("disabled") }.map {
            val k = "aidant:" + it.id
            obj("id" to it.id, "displayName" to it.o("displayName"), "online" to online(k), "inCall" to inCall(k),
                "reachable" to (online(k) || !it.s("fcmToken").isNullOrEmpty()))
        }, "tablets" to tabletsOf(h.id).map { val k = "tablet:" + it.id; obj("id" to it.id, "label" to it.o("label"), "online" to online(k), "inCall" to inCall(k)) })
    }

    // ---- app update ----
    fun release(app: String): ByteArray {
        val r = root.optJSONObject("releases")?.optJSONObject(app) ?: notFound("Aucune version publiée")
        return r.o("content").toByteArray()
    }
    get("apps/*/release") { (app) ->
        val r = root.optJSONObject("releases")?.optJSONObject(app)
        if (r == null) obj("available" to false) else {
            val bytes = release(app)
            obj("available" to true, "versionCode" to r.getLong("versionCode"), "versionName" to r.o("versionName"),
                "size" to bytes.size, "sha256" to sha256(bytes), "url" to "/api/apps/${URLEncoder.encode(app, "UTF-8")}/apk")
        }
    }
    get("apps/*/apk") { (app) -> ranged(this, release(app), "application/vnd.android.package-archive") }
}
