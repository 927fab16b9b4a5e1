/*
 * Decides whether a failed request may be retried silently, weighing the remaining patience budget
 * against whether the request could have reached the server.
 */
package fr.alvoro.core

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Silent-transport retry policy.
 *
 * No retry once the next delay would exceed the patience budget. Otherwise:
 *  - GET is idempotent → any connection-level failure is safe to repeat;
 *  - non-GET is retried ONLY when the request never reached the server
 *    (connect refused / unknown host / no route) — a post-send failure may have
 *    been applied, so replaying a mutation could double-apply it.
 */
internal fun shouldRetry(
    method: String,
    error: IOException,
    elapsedMs: Long,
    patienceMs: Long,
    retryDelayMs: Long,
): Boolean {
    // The comparison is inclusive, so with elapsed 8000, delay 2000 and patience 10000 the sum
    // equals the budget and no retry happens.
    if (elapsedMs + retryDelayMs >= patienceMs) return false
    // Any other IOException, such as a read timeout, counts as possibly delivered.
    val neverReached = error is ConnectException || error is UnknownHostException || error is NoRouteToHostException
    return method == "GET" || neverReached
}

/*
 * Wraps the server's JSON HTTP API in suspend functions. Each one builds a JSONObject body, sends
 * it through the single shared JsonHttp instance and maps the JSON reply to a small result type.
 * Keys read with get* must be present, or org.json throws JSONException; keys read with opt* fall
 * back to the default written next to them. Some values pass from one call to the next:
 * pairingStart returns the requestId and secret that pairingPoll needs, and installPair returns
 * the pairingToken that installIntegrate uses. installIntegrate in turn returns the invitation
 * code that installActivate accepts. Apart from http and the livekitUrl derived from it, the class
 * keeps no state between calls.
 */
/**
 * Client de l'API HTTP du serveur, en JSON. Les appels sont suspendus.
 *
 * @param serverUrl URL du serveur.
 * @param token bearer de la session, ou null.
 * @param patienceMs patience accordée aux requêtes, en millisecondes.
 * @param readSeconds délai de lecture en secondes : 15 par défaut.
 */
class ApiClient(
    serverUrl: String,
    token: String?,
    patienceMs: Long = 0L,
    readSeconds: Long = 15L,
) {

    /**
     * Built once for each ApiClient, so every request uses the same server URL, bearer token and
     * timeouts. The token is fixed when the client is constructed, and nothing in this class ever
     * replaces it.
     */
    private val http = JsonHttp(
        baseUrl = serverUrl,
        token = token,
        readSeconds = readSeconds,
        patienceMs = patienceMs,
    )

    // L'URL LiveKit se dérive de l'origine du serveur (même hôte,
    // schéma WebSocket correspondant).
    val livekitUrl: String =
        http.base.replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")

    /**
     * Uses form encoding from URLEncoder. A slash becomes %2F, and & or = are escaped, so an id
     * stays inside one path segment or one query value.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8")

    /** Ouvre une session. [totp] n'est envoyé que s'il est renseigné. */
    suspend fun login(login: String, password: String, totp: String? = null): UserSession {
        // Login and password are sent exactly as given, without trimming; only the code on the
        // next line is trimmed.
        val body = JSONObject().put("login", login).put("password", password)
        // A null, empty or whitespace-only code is left out of the body. Any other code is trimmed
        // first, so " 123456 " is sent as "123456".
        if (!totp.isNullOrBlank()) body.put("totp", totp.trim())
        // The same reply handling, UserSession.fromLogin with the tag "server", is also used by
        // refresh and installActivate.
        return UserSession.fromLogin(http.request("POST", "/api/login", body), "server")
    }

    /** Démarre la double authentification et renvoie le secret + URI à relier. */
    suspend fun totpStart(): TotpSetup {
        // An empty JSON object is sent as the body; the reply must contain both secret and
        // otpauthUrl.
        val j = http.request("POST", "/api/installer/totp/start", JSONObject())
        return TotpSetup(j.getString("secret"), j.getString("otpauthUrl"))
    }

    /** Confirme la double authentification par un code de l'application. */
    suspend fun totpConfirm(code: String) {
        http.request("POST", "/api/installer/totp/confirm", JSONObject().put("code", code.trim()))
    }

    /** Change le mot de passe. Renvoie le refresh token remis par le serveur,
     *  ou null s'il n'en remet pas. */
    suspend fun changePassword(oldPassword: String, newPassword: String): String? {
        val body = JSONObject().put("oldPassword", oldPassword).put("newPassword", newPassword)
        // When refreshToken is missing, optString returns "", and ifEmpty turns that into null, so
        // a missing token and an empty token give the same result.
        return http.request("POST", "/api/password", body).optString("refreshToken", "").ifEmpty { null }
    }

    /** Échange un refresh token contre une session neuve. */
    suspend fun refresh(refreshToken: String): UserSession {
        val body = JSONObject().put("refreshToken", refreshToken)
        // The refresh token travels in the body rather than as the bearer, so this call works
        // whatever token the client was built with.
        return UserSession.fromLogin(http.request("POST", "/api/refresh", body), "server")
    }

    /** Ferme la session côté serveur en lui remettant le refresh token. */
    suspend fun logout(refreshToken: String?) {
        // A null refresh token is sent as an empty string, so the refreshToken key is always
        // present in the body.
        val body = JSONObject().put("refreshToken", refreshToken ?: "")
        http.request("POST", "/api/logout", body)
    }

    /** Démarre un enrôlement : la tablette reçoit un code à afficher et un secret
     *  à garder pour se manifester. */
    suspend fun pairingStart(tabletId: String, deviceName: String): PairingTicket {
        val body = JSONObject().put("tabletId", tabletId).put("deviceName", deviceName)
        // The requestId and secret from this reply are the two values pairingPoll later sends
        // back.
        val j = http.request("POST", "/api/tablets/pairing", body)
        // requestId, secret and code are required; expiresAt becomes 0 when the server leaves it
        // out.
        return PairingTicket(
            j.getString("requestId"), j.getString("secret"),
            j.getString("code"), j.optLong("expiresAt", 0L),
        )
    }

    /** Manifestation de la tablette : son secret prouve que c'est la même qui
     *  a affiché le code. En attente, elle reçoit l'échéance. */
    suspend fun pairingPoll(requestId: String, secret: String): PairingPoll {
        val body = JSONObject().put("requestId", requestId).put("secret", secret)
        val j = http.request("POST", "/api/tablets/pairing/poll", body)
        // Only the exact status "approved" counts as approved. Any other value, or a missing
        // status, is read as still pending.
        return if (j.optString("status") == "approved") {
            // An approved reply must carry a tablet object with id and label plus a top-level
            // tabletToken; otherwise JSONException is thrown.
            val tablet = j.getJSONObject("tablet")
            PairingPoll.Approved(tablet.getString("id"), tablet.getString("label"),
                j.getString("tabletToken"))
        } else {
            // While pending, a missing expiresAt is returned as 0.
            PairingPoll.Pending(j.optLong("expiresAt", 0L))
        }
    }

    // ---- Appairage ----

    /** Retrouve la demande d'appairage correspondant à la preuve fournie. */
    suspend fun pairingLookup(proof: PairingProof): PairingPreview {
        // The proof's JSON is used as the whole request body.
        val j = http.request("POST", "/api/tablets/pairing/lookup", proof.toJson())
        // Only requestId is required; a missing deviceName becomes "" and a missing expiresAt
        // becomes 0.
        return PairingPreview(
            j.getString("requestId"),
            j.optString("deviceName", ""),
            j.optLong("expiresAt", 0L),
        )
    }

    /**
     * Approuve la demande, en lui donnant un nom. [replace] est transmis au
     * serveur pour confirmer un remplacement.
     */
    suspend fun pairingApprove(proof: PairingProof, label: String, replace: Boolean = false) {
        // put adds label and replace to the object built by proof.toJson(). replace is always
        // sent, and it is false unless the caller asks otherwise.
        http.request("POST", "/api/tablets/pairing/approve", proof.toJson().put("label", label).put("replace", replace))
    }

    /** Enregistre une tablette et renvoie son jeton porteur. [householdId]
     *  n'est envoyé que s'il est fourni. */
    suspend fun registerTablet(id: String, label: String, householdId: String? = null): String =
        http.request("POST", "/api/tablets", JSONObject().put("id", id).put("label", label).apply {
            // Runs inside apply on the body before the request is sent, so the householdId key
            // appears only when an id is given.
            if (householdId != null) put("householdId", householdId)
        }).getString("tabletToken")

    /**
     * Adresse locale `ip:port` annoncée pour la boîte (port 8080 si le serveur
     * n'en donne pas), ou null si le serveur répond 404.
     * Avec [householdId], l'adresse de ce foyer.
     */
    suspend fun boxLocalUrl(householdId: String? = null): String? = try {
        // With a household id the query string is added and the id is encoded; without one the
        // plain route is used.
        val route = if (householdId != null)
            "/api/box/local-address?householdId=${encode(householdId)}" else "/api/box/local-address"
        val j = http.request("GET", route)
        // isNull is true both when port is missing and when it is JSON null, so either case gives
        // port 8080 and the string becomes the ip followed by ":8080".
        val port = if (j.isNull("port")) 8080 else j.getInt("port")
        BoxAddress.fromInput(j.getString("ip") + ":" + port)
    } catch (e: ApiException) {
        // Only a 404 ApiException is turned into null. Other HTTP codes are rethrown, and non-API
        // exceptions were never caught.
        if (e.code == 404) null else throw e
    }

    /** Inventaire des tablettes enrôlées. */
    suspend fun tablets(): List<TabletInfo> {
        // The tablets array is required; an empty array gives an empty list.
        val arr = http.request("GET", "/api/tablets").getJSONArray("tablets")
        // Each element needs both id and label. Element order follows the server's array.
        return List(arr.length()) { TabletInfo(arr.getJSONObject(it).getString("id"),
            arr.getJSONObject(it).getString("label")) }
    }

    /** Alertes en attente (tirées de [alertsOverview]). */
    suspend fun pendingAlerts(): List<PendingAlert> = alertsOverview().alerts

    /**
     * Vue complète des alertes : file d'alertes + panne de boîte éventuelle.
     * Clé `alerts` absente → liste vide.
     */
    suspend fun alertsOverview(): AlertsOverview {
        // Both alert methods read this single request; pendingAlerts keeps only the alert list.
        val j = http.request("GET", "/api/alerts")
        // A missing or non-array alerts value is treated as an empty array, so the result is an
        // empty list rather than an exception.
        val arr = j.optJSONArray("alerts") ?: JSONArray()
        val alerts = List(arr.length()) { i ->
            val a = arr.getJSONObject(i)
            // id and tabletId are required for each alert. label and detail fall back to "", and
            // createdAt falls back to 0.
            PendingAlert(
                id = a.getString("id"), tabletId = a.getString("tabletId"),
                label = a.optString("label", ""), detail = a.optString("detail", ""),
                createdAt = a.optLong("createdAt", 0L),
            )
        }
        // optJSONObject returns null when boxOutage is absent, and that null is passed to
        // BoxOutage.parse.
        return AlertsOverview(alerts, BoxOutage.parse(j.optJSONObject("boxOutage")))
    }

    /** Acquitte une alerte. */
    suspend fun dismissAlert(id: String) {
        // The alert id is encoded into the path, and the body is an empty object.
        http.request("POST", "/api/alerts/${encode(id)}/dismiss", JSONObject())
    }

    // ---- Installation ----

    /** Foyers visibles depuis le poste d'installation. */
    suspend fun installerHouseholds(): List<HouseholdInfo> {
        // The households array is required; each entry needs id and name.
        val arr = http.request("GET", "/api/installer/households").getJSONArray("households")
        return List(arr.length()) {
            HouseholdInfo(arr.getJSONObject(it).getString("id"),
                arr.getJSONObject(it).getString("name"))
        }
    }

    /** Appaire une boîte par son étiquette. [pairingToken] n'est envoyé que
     *  s'il est fourni. */
    suspend fun installPair(label: BoxLabel, pairingToken: String? = null): PairingSession {
        // The label's id and secret identify the box.
        val body = JSONObject().put("labelId", label.labelId).put("secret", label.secret)
        // The pairing token is added only when non-null, so a first call sends the label alone.
        if (pairingToken != null) body.put("pairingToken", pairingToken)
        val j = http.request("POST", "/api/install/pair", body)
        // boxId, pairingToken and expiresAt are required; a missing boxOnline reads as false.
        return PairingSession(
            j.getString("boxId"), j.getString("pairingToken"),
            j.getLong("expiresAt"), j.optBoolean("boxOnline"),
        )
    }

    /** Intègre la boîte appairée dans un foyer nommé ; renvoie le foyer et son
     *  invitation. */
    suspend fun installIntegrate(pairingToken: String, householdName: String): InstalledHousehold {
        val body = JSONObject().put("pairingToken", pairingToken).put("householdName", householdName)
        val j = http.request("POST", "/api/install/integrate", body)
        // Both the invitation and household objects must be present, or JSONException is thrown
        // before any result is built.
        val inv = j.getJSONObject("invitation")
        val h = j.getJSONObject("household")
        // The invitation code returned here is the one installActivate accepts.
        return InstalledHousehold(h.getString("id"), h.getString("name"), j.getString("boxId"),
            InvitationInfo(inv.getString("code"), inv.getLong("expiresAt")))
    }

    /** Accepte l'invitation [code] et crée le compte, puis ouvre une session.
     *  [email] n'est envoyé que s'il est renseigné. */
    suspend fun installActivate(code: String, login: String, password: String, displayName: String, email: String = ""): UserSession {
        val body = JSONObject().put("code", code).put("login", login)
            .put("password", password).put("displayName", displayName)
        // Email is optional: a blank value is left out, and a non-blank one is trimmed first.
        if (email.isNotBlank()) body.put("email", email.trim())
        return UserSession.fromLogin(http.request("POST", "/api/install/activate", body), "server")
    }

    /** Mot de passe oublié : le serveur indique la suite selon le type de compte. */
    suspend fun forgotPassword(login: String): ForgotResult {
        // The login is trimmed before sending, unlike in login, where it is sent as typed.
        val j = http.request("POST", "/api/password/forgot", JSONObject().put("login", login.trim()))
        // A missing kind reads as "" and falls to Other, as does any value the when does not name.
        return when (j.optString("kind")) {
            "aidant" -> ForgotResult.Aidant(j.optString("principalName"))
            "principal" -> ForgotResult.Principal(j.optBoolean("emailSent"))
            else -> ForgotResult.Other
        }
    }

    /** Demandes de mot de passe en attente dans le foyer. */
    suspend fun passwordRequests(): List<PasswordRequest> {
        // The requests array is required; each entry needs id, userId, login and createdAt.
        val arr = http.request("GET", "/api/household/password-requests").getJSONArray("requests")
        return List(arr.length()) {
            val r = arr.getJSONObject(it)
            // displayName falls back to the login. getString("login") is evaluated as the fallback
            // argument even when displayName is present, so login must exist either way.
            PasswordRequest(r.getString("id"), r.getString("userId"),
                r.getString("login"), r.optString("displayName", r.getString("login")),
                r.getLong("createdAt"))
        }
    }

    /** Écarte une demande de mot de passe. */
    suspend fun dismissPasswordRequest(id: String) {
        // The request id is encoded into the path, and the body is an empty object.
        http.request("POST", "/api/household/password-requests/${encode(id)}/dismiss", JSONObject())
    }

    /** Annule l'installation d'un foyer, côté installeur. */
    suspend fun cancelInstallation(householdId: String) {
        // The household id is encoded into the path; the call returns nothing.
        http.request("POST", "/api/installer/households/${encode(householdId)}/cancel", JSONObject())
    }

    /** Renouvelle le code d'invitation d'un foyer. */
    suspend fun renewInvitation(householdId: String): InvitationInfo {
        val j = http.request("POST", "/api/installer/households/${encode(householdId)}/invitation", JSONObject())
        // A new code and expiry replace the old ones; both fields are required.
        return InvitationInfo(j.getString("code"), j.getLong("expiresAt"))
    }

    /** Invitations du poste, sans leur code. */
    suspend fun installerInvitations(): List<PendingInvitation> {
        val arr = http.request("GET", "/api/installer/invitations").getJSONArray("invitations")
        return List(arr.length()) {
            val j = arr.getJSONObject(it)
            // Each invitation needs householdId, householdName, createdAt and expiresAt; a missing
            // expired flag reads as false.
            PendingInvitation(j.getString("householdId"), j.getString("householdName"),
                j.getLong("createdAt"), j.getLong("expiresAt"), j.optBoolean("expired"))
        }
    }

    /** État de la boîte du foyer ; champs nuls sans boîte. */
    suspend fun householdBox(): BoxStatus {
        val j = http.request("GET", "/api/household/box")
        // A missing or JSON-null box makes b null, and every field of the result then becomes
        // null.
        val b = if (j.isNull("box")) null else j.getJSONObject("box")
        // When a box is present, state is required. An empty or missing labelId becomes null, and
        // lastSeenAt is null when missing or JSON null.
        return BoxStatus(
            state = b?.getString("state"),
            labelId = b?.optString("labelId")?.takeIf { it.isNotEmpty() },
            lastSeenAt = if (b == null || b.isNull("lastSeenAt")) null else b.getLong("lastSeenAt"),
        )
    }

    /** Accepte la réinitialisation de la boîte ; mot de passe exigé. */
    suspend fun acceptBoxReset(password: String) {
        // The password goes in the body; the reply is not read.
        http.request("POST", "/api/household/box/accept-reset", JSONObject().put("password", password))
    }

    /** Libère la boîte du foyer ; mot de passe exigé. */
    suspend fun releaseBox(password: String) {
        http.request("POST", "/api/household/box/release", JSONObject().put("password", password))
    }

    /** Poste d'installation : demande une maintenance sur un foyer. */
    suspend fun requestMaintenance(householdId: String, reason: String): MaintenanceInfo =
        maintenanceOf(http.request("POST", "/api/installer/maintenance", JSONObject()
            .put("householdId", householdId).put("reason", reason)))

    /** Poste d'installation : demande une maintenance désignée par l'étiquette
     *  de la boîte. */
    suspend fun requestMaintenance(label: BoxLabel, reason: String): MaintenanceInfo =
        maintenanceOf(http.request("POST", "/api/installer/maintenance", JSONObject()
            .put("labelId", label.labelId).put("secret", label.secret)
            .put("reason", reason)))

    /** Installeur : état de sa demande de maintenance. */
    suspend fun maintenanceStatus(id: String): MaintenanceInfo =
        maintenanceOf(http.request("GET", "/api/installer/maintenance/${encode(id)}"))

    /** Installeur : clôture sa maintenance. */
    suspend fun endMaintenance(id: String) {
        // The maintenance id is encoded into the path; the reply is ignored.
        http.request("POST", "/api/installer/maintenance/${encode(id)}/end", JSONObject())
    }

    /** Foyer : maintenances et installeurs bloqués. */
    suspend fun householdMaintenance(): MaintenanceOverview {
        val j = http.request("GET", "/api/household/maintenance")
        // sessions is required, while blocked may be absent.
        val sessions = j.getJSONArray("sessions")
        val blocked = j.optJSONArray("blocked")
        return MaintenanceOverview(
            sessions = List(sessions.length()) { i ->
                val s = sessions.getJSONObject(i)
                // id and status are required for each session. expiresAt stays null when missing
                // or JSON null instead of falling back to 0, unlike requestedAt.
                MaintenanceRequestItem(
                    id = s.getString("id"),
                    installerName = s.optString("installerName", ""),
                    reason = s.optString("reason", ""),
                    status = s.getString("status"),
                    requestedAt = s.optLong("requestedAt", 0L),
                    expiresAt = if (s.isNull("expiresAt")) null else s.optLong("expiresAt"),
                    suspendEscalation = s.optBoolean("suspendEscalation", false),
                )
            },
            blocked = List(blocked?.length() ?: 0) { i ->
                val b = blocked!!.getJSONObject(i)
                // The !! on blocked is reached only when blocked is non-null, because a null array
                // makes the list size 0 and the lambda never runs.
                BlockedInstaller(b.getString("installerId"), b.optString("installerName", ""))
            },
        )
    }

    /** Maintenance en cours sur le foyer, ou null. */
    suspend fun activeMaintenance(): ActiveMaintenance? {
        val j = http.request("GET", "/api/household/maintenance/active")
        // A missing or non-object active value returns null, meaning no maintenance is under way.
        val a = j.optJSONObject("active") ?: return null
        return ActiveMaintenance(
            installerName = a.optString("installerName", ""),
            expiresAt = a.optLong("expiresAt", 0L),
            suspendEscalation = a.optBoolean("suspendEscalation", false),
        )
    }

    /** Foyer : accorde la maintenance, en précisant si elle
     *  suspend l'escalade. */
    suspend fun grantMaintenance(id: String, suspendEscalation: Boolean) {
        // suspendEscalation is always sent explicitly, true or false.
        http.request("POST", "/api/household/maintenance/${encode(id)}/grant",
            JSONObject().put("suspendEscalation", suspendEscalation))
    }

    /** Foyer : refuse, et bloque l'installeur si demandé. */
    suspend fun refuseMaintenance(id: String, block: Boolean) {
        // block is always sent, so a refusal without blocking sends false.
        http.request("POST", "/api/household/maintenance/${encode(id)}/refuse", JSONObject().put("block", block))
    }

    /** Foyer : met fin à une maintenance. */
    suspend fun endHouseholdMaintenance(id: String) {
        http.request("POST", "/api/household/maintenance/${encode(id)}/end", JSONObject())
    }

    /** Foyer : débloque un installeur. */
    suspend fun unblockInstaller(installerId: String) {
        // The installer id is encoded into the path, and an empty object is posted.
        http.request("POST", "/api/household/maintenance/blocks/${encode(installerId)}/remove", JSONObject())
    }

    /** Installeur : jeton de maintenance. */
    suspend fun maintenanceToken(id: String): MaintenanceToken {
        val j = http.request("POST", "/api/installer/maintenance/${encode(id)}/token", JSONObject())
        // token, expiresAt and householdId are all required in the reply.
        return MaintenanceToken(j.getString("token"), j.getLong("expiresAt"),
            j.getString("householdId"))
    }

    /** Nombre de capteurs rapportés par le relais du foyer ; 0 sans liste. */
    suspend fun boxSensorCount(householdId: String): Int {
        // Only the array's length is used. A missing or non-array sensors value gives null, and
        // the count is then 0.
        val arr = http.request("GET", "/api/relay/${encode(householdId)}/sensors").optJSONArray("sensors")
        return arr?.length() ?: 0
    }

    /** Journal technique du relais du foyer. [before] pagine vers le passé. */
    suspend fun boxTechJournal(
        householdId: String,
        before: Long? = null,
        limit: Int = JOURNAL_PAGE_SIZE,
    ): JournalPage {
        // Builds the query string. With limit 30 and before 500 it is "?limit=30&before=500";
        // without before it is "?limit=30".
        val query = buildString {
            append("?limit=").append(limit)
            if (before != null) append("&before=").append(before)
        }
        // The household id is encoded into the path, and the reply is parsed by
        // TechJournal.parsePage, not JournalPage.parse.
        return TechJournal.parsePage(http.request("GET", "/api/relay/${encode(householdId)}/tech-journal$query"))
    }

    /**
     * Shared by both requestMaintenance overloads and maintenanceStatus, which read the same reply
     * shape. id and status are required. expiresAt is null when absent or JSON null, and
     * householdId is null when absent, empty or JSON null.
     */
    private fun maintenanceOf(j: JSONObject): MaintenanceInfo = MaintenanceInfo(
        id = j.getString("id"),
        status = j.getString("status"),
        expiresAt = if (j.isNull("expiresAt") || !j.has("expiresAt")) null else j.getLong("expiresAt"),
        suspendEscalation = j.optBoolean("suspendEscalation", false),
        householdId = j.optString("householdId", "").takeIf { it.isNotEmpty() && !j.isNull("householdId") },
    )

    /** Diagnostic du foyer, calculé côté serveur ; [householdId] désigne
     *  un foyer précis. */
    suspend fun householdDiagnostic(householdId: String? = null): DiagnosticReport {
        // The if expression is the right operand of +. For an id "h 1" the route ends in
        // "?householdId=h+1"; without an id, "" is appended.
        return DiagnosticReport.parse(http.request("GET", "/api/household/diagnostic" +
            if (householdId != null) "?householdId=${encode(householdId)}" else ""))
    }

    // ---- Appel ----

    /** Jeton LiveKit pour rejoindre la room [room]. */
    suspend fun token(room: String): String {
        // The room name goes in the body; the reply must contain token.
        val j = http.request("POST", "/api/token", JSONObject().put("room", room))
        return j.getString("token")
    }

    /** Vrai si la tablette identifiée par [tabletId] est en ligne. */
    suspend fun isTabletOnline(tabletId: String): Boolean {
        // The tablet id is passed as the room query value. A missing tabletOnline flag reads as
        // false.
        val j = http.request("GET", "/api/presence?room=${encode(tabletId)}")
        return j.optBoolean("tabletOnline", false)
    }

    // ---- Appel à la tablette (FCM) ----

    /** Enregistre le jeton FCM de l'appareil. */
    suspend fun registerDevice(fcmToken: String) {
        // The FCM token is registered under the bearer this client was built with.
        http.request("POST", "/api/devices", JSONObject().put("fcmToken", fcmToken))
    }

    // ---- Alertes du foyer ----

    /** Envoie une alerte. */
    suspend fun alert(kind: String, label: String, detail: String = "") {
        // detail defaults to "" and is always sent, so the body always has kind, label and detail.
        val body = JSONObject()
            .put("kind", kind)
            .put("label", label)
            .put("detail", detail)
        http.request("POST", "/api/alert", body)
    }

    // ---- Annuaire des aidants ----

    /** Aidants du foyer. */
    suspend fun aidants(): List<AidantInfo> {
        // Makes its own request to the same endpoint as aidantAccounts; it reads only id, login
        // and displayName.
        val arr = http.request("GET", "/api/aidants").getJSONArray("aidants")
        return List(arr.length()) { i ->
            val a = arr.getJSONObject(i)
            // Each aidant needs id and login. displayName falls back to the login, which is
            // evaluated eagerly.
            AidantInfo(a.getString("id"), a.getString("login"), a.optString("displayName", a.getString("login")))
        }
    }

    /** Même liste, avec rôle, état et droits. */
    suspend fun aidantAccounts(): List<AidantAccount> {
        val arr = http.request("GET", "/api/aidants").getJSONArray("aidants")
        return List(arr.length()) { i ->
            val a = arr.getJSONObject(i)
            // role defaults to "aidant" and disabled to false. A missing rights array gives an
            // empty set, and duplicate rights collapse into one entry.
            AidantAccount(
                a.getString("id"), a.getString("login"),
                a.optString("displayName", a.getString("login")),
                a.optString("role", "aidant"),
                a.optBoolean("disabled", false),
                a.optJSONArray("rights")?.let { r ->
                    List(r.length()) { j -> r.getString(j) }.toSet()
                } ?: emptySet(),
            )
        }
    }

    /** Les profils de droits, par nom. */
    suspend fun profiles(): Map<String, Set<String>> {
        // The profiles value must be a JSON object whose keys are profile names.
        val byName = http.request("GET", "/api/profiles").getJSONObject("profiles")
        // Each key maps to its array of rights, turned into a set. An empty object gives an empty
        // map.
        return byName.keys().asSequence().associateWith { key ->
            byName.getJSONArray(key).let { a -> List(a.length()) { i -> a.getString(i) }.toSet() }
        }
    }

    /** Crée un compte aidant avec les droits du profil [profile]. */
    suspend fun createAidant(login: String, displayName: String, password: String, profile: String) {
        // The profile name decides which rights the server grants; the reply is not read.
        http.request("POST", "/api/aidants", JSONObject()
            .put("login", login).put("displayName", displayName)
            .put("password", password).put("profile", profile))
    }

    /** Change droits, désactivation ou nom d'un compte ; seuls les champs
     *  fournis sont envoyés. */
    suspend fun updateAidant(
        id: String, rights: Set<String>? = null, disabled: Boolean? = null,
        displayName: String? = null,
    ) {
        // Each parameter left null is omitted from the body. If all three are null, a PUT with an
        // empty object is still sent.
        val body = JSONObject()
        // The set is copied to a list for JSONArray, so element order follows the set's iteration
        // order.
        if (rights != null) body.put("rights", JSONArray(rights.toList()))
        if (disabled != null) body.put("disabled", disabled)
        if (displayName != null) body.put("displayName", displayName)
        http.request("PUT", "/api/aidants/${encode(id)}", body)
    }

    /** Fixe un nouveau mot de passe pour un compte aidant. */
    suspend fun resetAidantPassword(id: String, password: String) {
        http.request("POST", "/api/aidants/${encode(id)}/password", JSONObject().put("password", password))
    }

    /** Supprime un compte. */
    suspend fun deleteAidant(id: String) {
        // The aidant id is encoded into the path, and the DELETE carries no body.
        http.request("DELETE", "/api/aidants/${encode(id)}")
    }

    /** Retire une tablette. */
    suspend fun removeTablet(id: String) {
        // The tablet id is encoded into the path, and no body is sent.
        http.request("DELETE", "/api/tablets/${encode(id)}")
    }

    /** Démarre un appel vers [toId]. */
    suspend fun startCall(toId: String): StartedCall {
        val j = http.request("POST", "/api/call", JSONObject().put("toId", toId))
        // callId, room and token are all required in the reply.
        return StartedCall(j.getString("callId"), j.getString("room"), j.getString("token"))
    }

    /** État d'un appel lancé ; "ended" si le serveur n'en donne pas. */
    suspend fun callStatus(callId: String): String =
        http.request("GET", "/api/call/status?callId=${encode(callId)}").optString("status", "ended")

    /** Annule un appel non décroché. */
    suspend fun cancelCall(callId: String) {
        // The call id goes in the body, not the path, so it is not URL-encoded.
        http.request("POST", "/api/call/cancel", JSONObject().put("callId", callId))
    }

    /** Décline l'appel [callId]. */
    suspend fun declineCall(callId: String) {
        http.request("POST", "/api/call/decline", JSONObject().put("callId", callId))
    }

    // ---- Remplacement de la boîte ----

    /** Remplace la boîte du foyer par celle de l'étiquette [label] ; mot de
     *  passe exigé. */
    suspend fun replaceBox(label: BoxLabel, password: String) {
        // The new box's label id and secret are sent together with the account password.
        http.request("POST", "/api/household/box/replace", JSONObject()
            .put("labelId", label.labelId).put("secret", label.secret)
            .put("password", password))
    }

    // ---- Salle d'attente ----

    /** Annonce la présence en salle d'attente et renvoie l'intervalle de
     *  rafraîchissement attendu (s). */
    suspend fun waitingRoomPing(inCall: Boolean): Int {
        val j = http.request("POST", "/api/waiting-room/ping", JSONObject().put("inCall", inCall))
        // A missing intervalSeconds gives 0.
        return j.optInt("intervalSeconds", 0)
    }

    /** Quitte la salle d'attente. */
    suspend fun waitingRoomLeave() {
        // An empty object is posted; the reply is ignored.
        http.request("POST", "/api/waiting-room/leave", JSONObject())
    }

    /** Lit l'état de la salle d'attente. */
    suspend fun waitingRoom(): WaitingRoomView = WaitingRoomView.parse(http.request("GET", "/api/waiting-room"))

    // ---- Journaux ----

    /** Journal du foyer ; [before] pagine vers le passé. */
    suspend fun householdJournal(before: Long? = null, limit: Int = JOURNAL_PAGE_SIZE): JournalPage {
        // Same query format as boxTechJournal, for example "?limit=30&before=500".
        val query = buildString {
            append("?limit=").append(limit)
            if (before != null) append("&before=").append(before)
        }
        return JournalPage.parse(http.request("GET", "/api/household/journal$query"))
    }

    /** Journal d'un foyer vu du poste d'installation (même pagination que
     *  [householdJournal]). */
    suspend fun installerJournal(householdId: String, before: Long? = null, limit: Int = JOURNAL_PAGE_SIZE): JournalPage {
        val query = buildString {
            // householdId comes first and is encoded here directly with the same UTF-8 form
            // encoding that encode applies.
            append("?householdId=").append(URLEncoder.encode(householdId, "UTF-8"))
            append("&limit=").append(limit)
            if (before != null) append("&before=").append(before)
        }
        // Parsed with JournalPage.parse, the same as householdJournal, so both views return the
        // same page type.
        return JournalPage.parse(http.request("GET", "/api/installer/journal$query"))
    }

    /**
     * Change le compte principal du foyer pour [userId] ; [disableFormer]
     * est transmis au serveur pour l'ancien compte.
     */
    suspend fun changePrincipal(userId: String, password: String, disableFormer: Boolean) {
        // disableFormer is always sent, whether true or false.
        http.request("POST", "/api/household/principal", JSONObject()
            .put("userId", userId).put("password", password)
            .put("disableFormer", disableFormer))
    }

    /** Demande la clôture du foyer ; mot de passe exigé. */
    suspend fun closeHousehold(password: String): HouseholdClosing {
        val body = JSONObject().put("password", password)
        // parse returns a nullable value, and !! turns a null result into a NullPointerException
        // rather than returning null.
        return HouseholdClosing.parse(http.request("POST", "/api/household/closure", body))!!
    }

    /** Annule la clôture du foyer. */
    suspend fun cancelClosure(password: String) {
        http.request("POST", "/api/household/closure/cancel", JSONObject().put("password", password))
    }

    /** Clôture en cours du foyer, ou null. */
    suspend fun householdClosing(): HouseholdClosing? {
        // The closure state is read from the /api/me reply rather than from a dedicated route.
        val j = http.request("GET", "/api/me")
        // When householdClosing is absent, optJSONObject yields null and the method returns null
        // without calling parse.
        return j.optJSONObject("householdClosing")?.let { HouseholdClosing.parse(it) }
    }

    /**
     * Autorisation Wi-Fi pour le défi [nonce] ; les champs facultatifs ne sont
     * envoyés que s'ils sont fournis.
     */
    suspend fun wifiAuthorization(
        nonce: String,
        password: String? = null,
        householdId: String? = null,
        totp: String? = null,
    ): WifiAuthorization {
        // nonce is always sent. Each optional field is added only when non-null, and given values
        // go out as they are, without trimming.
        val body = JSONObject().put("nonce", nonce)
        if (password != null) body.put("password", password)
        if (householdId != null) body.put("householdId", householdId)
        if (totp != null) body.put("totp", totp)
        val j = http.request("POST", "/api/household/box/wifi-authorization", body)
        // Both authorization and expiresAt are required in the reply.
        return WifiAuthorization(
            token = j.getString("authorization"),
            expiresAt = j.getLong("expiresAt"),
        )
    }
}
