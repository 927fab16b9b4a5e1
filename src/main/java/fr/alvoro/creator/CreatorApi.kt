/*
 * Maps server JSON into the app's model types through JSONObject extension functions. Required
 * fields use getString or getLong and throw JSONException when they are absent. Optional fields
 * fall back to defaults, or to null through the private OrNull helpers, which treat a missing key
 * and an explicit JSON null alike. Nested arrays are copied index by index into lists.
 * toBackupStatus delegates the last run to toBackupLast, and toDetail builds exposed properties
 * and sensor values inline.
 */
package fr.alvoro.creator

import org.json.JSONObject
import fr.alvoro.core.JsonHttp
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException
import fr.alvoro.core.ApiException
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.OutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okio.source

const val DEFAULT_QUESTION_PROMPT = "R\u00e9ponds par oui ou par non, ou clique sur un bouton."
const val UPLOADED_BACKUP = "upload"

internal fun JSONObject.toMedia(): MediaItem = MediaItem(
    id = getString("id"),
    kind = getString("kind"),
    filename = optString("filename"),
    size = optLong("size"),
    mime = optString("mime"),
    createdAt = optString("createdAt"),
)

/**
 * source defaults to "zigbee" and enabled defaults to true when absent. A missing name becomes an
 * empty string rather than null, unlike the nullable fields.
 */
internal fun JSONObject.toSensor(): BoxSensor = BoxSensor(
    id = getString("id"),
    source = optString("source", "zigbee"),
    name = optString("name"),
    model = optStringOrNull("model"),
    kind = optStringOrNull("kind"),
    roomId = optStringOrNull("roomId"),
    enabled = optBoolean("enabled", true),
    battery = optIntOrNull("battery"),
    lastSeen = optLongOrNull("lastSeen"),
    configured = optBoolean("configured", false),
    state = optStringOrNull("state"),
    pause = optStringOrNull("pause"),
)

/**
 * detectionProperty and detectionRule are null when the detection object is missing. lastMessage
 * re-serializes the last message's payload with two-space indentation.
 */
internal fun JSONObject.toDetail(): BoxSensorDetail {
    val exposes = optJSONArray("exposes")
    val values = optJSONArray("values")
    val last = optJSONObject("lastMessage")
    val detection = optJSONObject("detection")
    return BoxSensorDetail(
        id = getString("id"),
        name = optString("name"),
        source = optString("source", "zigbee"),
        vendor = optStringOrNull("vendor"),
        model = optStringOrNull("model"),
        friendlyName = optStringOrNull("friendlyName"),
        capability = optStringOrNull("capability"),
        exposes = if (exposes == null) emptyList() else (0 until exposes.length()).map { i ->
            val e = exposes.getJSONObject(i)
            val access = e.optJSONArray("access")
            // An absent values array maps to null, while an absent access array maps to an empty
            // list.
            val allowed = e.optJSONArray("values")
            ExposedProperty(
                property = e.getString("property"),
                type = e.optStringOrNull("type"),
                access = if (access == null) emptyList() else (0 until access.length()).map { j -> access.getString(j) },
                unit = e.optStringOrNull("unit"),
                description = e.optStringOrNull("description"),
                values = if (allowed == null) null else (0 until allowed.length()).map { j -> allowed.getString(j) },
                min = e.optDoubleOrNull("min"),
                max = e.optDoubleOrNull("max"),
                step = e.optDoubleOrNull("step"),
                valueOn = e.optJsonTextOrNull("valueOn"),
                valueOff = e.optJsonTextOrNull("valueOff"),
                affectsDetection = e.optBoolean("affectsDetection", false),
            )
        },
        detectionProperty = detection?.optStringOrNull("property"),
        detectionRule = detection?.optStringOrNull("rule"),
        values = if (values == null) emptyList() else (0 until values.length()).map { i ->
            val v = values.getJSONObject(i)
            // A missing or JSON-null value becomes the text "null". Other values use toString, so
            // 21.5 becomes "21.5" and true becomes "true".
            val raw = v.opt("value")
            SensorValue(
                property = v.getString("property"),
                value = if (raw == null || raw == JSONObject.NULL) "null" else raw.toString(),
                at = v.optLong("at"),
            )
        },
        lastMessage = last?.optJSONObject("payload")?.toString(2),
        lastMessageAt = last?.optLongOrNull("at"),
        state = optStringOrNull("state"),
        since = optLongOrNull("since"),
    )
}

/**
 * Returns null both for a missing key and for an explicit JSON null; otherwise it returns the
 * value read with getString.
 */
internal fun JSONObject.optStringOrNull(key: String): String? = if (!isNull(key) && has(key)) getString(key) else null

/**
 * A present but non-numeric value yields 0 rather than null, because optLong falls back to 0.
 */
private fun JSONObject.optLongOrNull(key: String): Long? = if (!isNull(key) && has(key)) optLong(key) else null

/**
 * As with the Long variant, a present but non-numeric value yields 0, not null.
 */
private fun JSONObject.optIntOrNull(key: String): Int? = if (!isNull(key) && has(key)) optInt(key) else null

/**
 * optDouble gives NaN when the value cannot be read as a number, and takeUnless turns that NaN
 * into null.
 */
private fun JSONObject.optDoubleOrNull(key: String): Double? =
    if (!isNull(key) && has(key)) optDouble(key).takeUnless { it.isNaN() } else null

/**
 * Keeps the raw JSON value as text, so valueOn and valueOff can hold a boolean, a number or a
 * string: true becomes "true".
 */
private fun JSONObject.optJsonTextOrNull(key: String): String? =
    if (!isNull(key) && has(key)) opt(key).toString() else null

/**
 * When the keys are absent, pairing reads as closed and the bridge as offline; until stays null.
 */
internal fun JSONObject.toPairing(): BoxPairing = BoxPairing(
    open = optBoolean("open"),
    until = optLongOrNull("until"),
    bridgeOnline = optBoolean("bridgeOnline"),
)

/**
 * Both fields are required, so a missing holder or expiresAt throws JSONException.
 */
internal fun JSONObject.toLock(): TaskLock = TaskLock(
    holder = getString("holder"),
    expiresAt = getLong("expiresAt"),
)

/**
 * Keeps only numeric entries, and getInt truncates decimals. For example, {"a":3,"b":2.9,"c":"x"}
 * gives {a=3, b=2}.
 */
internal fun JSONObject.toIntMap(): Map<String, Int> =
    keys().asSequence()
        .filter { !isNull(it) && opt(it) is Number }
        .associateWith { getInt(it) }

/**
 * Inside setup, schedule defaults to "off" and time to "03:00". last and setup stay null when
 * their objects are absent.
 */
internal fun JSONObject.toBackupStatus(): BoxBackupStatus = BoxBackupStatus(
    configured = optBoolean("configured"),
    severity = optInt("severity"),
    message = optString("message"),
    last = optJSONObject("last")?.toBackupLast(),
    setup = optJSONObject("setup")?.let { s ->
        BackupSetupInfo(
            destination = s.optString("destination"),
            schedule = s.optString("schedule", "off"),
            time = s.optString("time", "03:00"),
        )
    },
    passwordSet = optBoolean("passwordSet"),
    remindersOff = optBoolean("remindersOff"),
    unprotected = optBoolean("unprotected"),
)

/**
 * Missing counts and at read as 0, and a missing problems array becomes an empty list.
 */
internal fun JSONObject.toBackupLast(): BackupLast = BackupLast(
    at = optLong("at"),
    ok = optBoolean("ok"),
    videosCopied = optInt("videosCopied"),
    videosRemoved = optInt("videosRemoved"),
    problems = optJSONArray("problems")?.let { arr ->
        (0 until arr.length()).map { i -> arr.getString(i) }
    } ?: emptyList(),
)

/*
 * Holds the data types for rescue checks, screen setups, backups and the box journal, along with a
 * client that talks to the box over HTTP using a bearer token fixed at construction. The backup
 * export and backup staging calls bypass the JSON helper. They build OkHttp requests by hand,
 * stream the bodies through one shared long-timeout client, and run on the IO dispatcher. Every
 * one of them turns a non-success reply into an ApiException that carries the status code and the
 * server's message. A network failure becomes an ApiException with code 0. Journal reads go
 * through JsonHttp, and each array element becomes one entry.
 */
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

/**
 * Client HTTP de la console de création vers la Box.
 */
class CreatorApi(boxUrl: String, private val token: String) : TaskStore {

    /*
     * Wraps the Box's JSON HTTP endpoints for the creator console. Each suspend method sends one
     * request through the shared `http` client and maps the JSON it gets back into Box value objects
     * or an integer map. List readers fall back to defaults for missing optional fields, but a row
     * without "id" throws. Settings and the question prompt share `/settings`, so saving the prompt is
     * a partial PUT to the same resource.
     */

    /**
     * BOX_PATIENCE_MS is 8000 ms, so 8 seconds, and applies to every ordinary call below.
     */
    private val http = JsonHttp(boxUrl, token, 5, 20, BOX_PATIENCE_MS)

    /**
     * Lecture dont la Box a le droit de mettre du temps à répondre : on laisse
     * jusqu'à 10 minutes plutôt que de couper et de croire à un échec alors que
     * la Box travaille encore.
     */
    private val longHttp = JsonHttp(boxUrl, token, 5, LONG_READ_SECONDS)

    private fun enc(value: String): String =
        URLEncoder.encode(value, "UTF-8")

    // --- Aidants --------------------------------------------------------------

    /** Aidants, avec le droit d'être alertés. */
    suspend fun aidants(): List<BoxAidant> {
        val array = http.requestArray("GET", "/aidants")
        // An empty array gives an empty list. One row lacking "id" makes getString throw, which
        // fails the whole call instead of skipping that aidant.
        return (0 until array.length()).map { index ->
            val row = array.getJSONObject(index)
            BoxAidant(
                id = row.getString("id"),
                displayName = row.optString("displayName"),
                canBeAlerted = row.optBoolean("canBeAlerted"),
            )
        }
    }

    // --- Réglages -------------------------------------------------------------

    /** Réglages tels que la Box les conserve. */
    suspend fun settings(): Map<String, Int> =
        http.request("GET", "/settings").toIntMap()

    /** Enregistre des réglages. Renvoie l'état réellement retenu. */
    suspend fun saveSettings(changes: Map<String, Int>): Map<String, Int> {
        // Each entry is copied into a JSON object, so an empty map sends "{}" and only the listed
        // keys are put.
        val body = JSONObject().apply { changes.forEach { (key, value) -> put(key, value) } }
        return http.request("PUT", "/settings", body).toIntMap()
    }

    /**
     * Texte de la question posée : il faut répondre par oui ou par non, ou
     * cliquer sur un bouton. Texte par défaut si la Box ne le donne pas.
     */
    suspend fun questionPrompt(): String {
        // Reads the raw object instead of calling settings(), because that returns Map<String,
        // Int> and cannot carry the prompt text.
        val settings = http.request("GET", "/settings")
        return settings.optString(
            "questionPrompt",
            DEFAULT_QUESTION_PROMPT,
        )
    }

    /** Enregistre ce texte. Renvoie celui que la Box a réellement retenu. */
    suspend fun saveQuestionPrompt(text: String): String {
        val body = JSONObject().put("questionPrompt", text)
        val answer = http.request("PUT", "/settings", body)
        // If the answer omits "questionPrompt", the text that was sent is returned as though the
        // Box kept it.
        return answer.optString("questionPrompt", text)
    }

    // --- Pièces et capteurs ---------------------------------------------------

    /** Pièces, avec leur nombre de capteurs. */
    suspend fun rooms(): List<BoxRoom> {
        val array = http.requestArray("GET", "/rooms")
        // Same rule as aidants(): tabletId stays nullable for rooms without a tablet, and a
        // missing sensorCount becomes 0.
        return (0 until array.length()).map { index ->
            val row = array.getJSONObject(index)
            BoxRoom(
                id = row.getString("id"),
                name = row.optString("name"),
                tabletId = row.optStringOrNull("tabletId"),
                sensorCount = row.optInt("sensorCount"),
            )
        }
    }

    /** Crée une pièce. */
    suspend fun createRoom(name: String): BoxRoom {
        // Builds BoxRoom with the same mapping as rooms(), so both must change together when
        // BoxRoom gains a field.
        val row = http.request("POST", "/rooms", JSONObject().put("name", name))
        return BoxRoom(
            id = row.getString("id"),
            name = row.optString("name"),
            tabletId = row.optStringOrNull("tabletId"),
            sensorCount = row.optInt("sensorCount"),
        )
    }

    suspend fun cameras(): List<BoxCamera> {
        // Unlike /rooms, this endpoint wraps the list in an object under "cameras". A missing or
        // non-array value yields an empty list rather than an error.
        val array = http.request("GET", "/cameras").optJSONArray("cameras") ?: return emptyList()
        return List(array.length()) { array.getJSONObject(it).toCamera() }
    }

    suspend fun cameraConfigs(): List<BoxCameraConfig> {
        // Same envelope as cameras(): the configs come under "cameras", and an absent array yields
        // an empty list.
        val array = http.request("GET", "/cameras/config").optJSONArray("cameras") ?: return emptyList()
        return List(array.length()) { array.getJSONObject(it).toCameraConfig() }
    }

    /**
     * Because it sits in the companion, every CreatorApi instance shares this client and its
     * connection pool; a connection attempt still gives up after 5 seconds.
     */
    private companion object {
        const val BOX_PATIENCE_MS = 8000L
        const val JOURNAL_LIMIT = 500
        /**
         * 600 seconds is the 10 minutes that longHttp allows for a slow read.
         */
        const val LONG_READ_SECONDS = 600L

        /** Client réservé aux envois de fichiers, avec des délais longs. */
        // Client dédié aux sauvegardes en flux (timeouts longs).
        val uploadClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.MINUTES)
            .build()
    }

    /*
     * Wraps a JsonHttp client in calls for a box's cameras and sensors. Each method builds an optional
     * JSON body, sends one request with a method and path, and turns the JSON reply into result
     * objects through helpers such as toCameraConfig, toSensor and toDetail. Every id placed in a path
     * goes through enc first. Viewing follows a set order: startCamera returns a session id,
     * cameraHeartbeat keeps that session alive, and stopCamera ends it.
     */

    // --- cameras ---

    /** Ask the box to discover cameras. */
    suspend fun discoverCameras(): List<DiscoveredCamera> =
        http.request("POST", "/cameras/discover").optJSONArray("cameras")
            ?.let { arr -> List(arr.length()) { arr.getJSONObject(it).toDiscovered() } }
            ?: emptyList()

    /** Fetch the RTSP stream URLs of an ONVIF camera. */
    suspend fun onvifStreams(
        xaddr: String,
        username: String,
        password: String,
    ): OnvifStreams {
        // Empty credentials are left out of the body, so they are not sent as empty strings.
        val body = JSONObject().put("xaddr", xaddr)
        if (username.isNotEmpty()) body.put("username", username)
        if (password.isNotEmpty()) body.put("password", password)
        val out = http.request("POST", "/cameras/onvif", body)
        // getString makes rtspMain required and throws if it is missing; rtspSub becomes null when
        // the key is absent or holds JSON null, because isNull is true in both cases.
        return OnvifStreams(
            rtspMain = out.getString("rtspMain"),
            rtspSub = if (out.isNull("rtspSub")) null else out.optString("rtspSub"),
        )
    }

    /** Add a camera. */
    suspend fun createCamera(form: CameraForm): BoxCameraConfig =
        http.request("POST", "/cameras", form.toJson()).toCameraConfig()

    /**
     * Sends the whole form, serialized the same way as in createCamera.
     */
    suspend fun updateCamera(id: String, form: CameraForm): BoxCameraConfig =
        http.request("PATCH", "/cameras/${enc(id)}", form.toJson()).toCameraConfig()

    suspend fun deleteCamera(id: String) { http.request("DELETE", "/cameras/${enc(id)}") }

    /** Set (full replacement) the accounts allowed to see a camera. */
    suspend fun setCameraAccess(id: String, accountIds: Collection<String>): BoxCameraConfig {
        // An empty collection sends an empty array, which replaces the current list.
        val out = http.request(
            "PUT", "/cameras/${enc(id)}/access",
            JSONObject().put("accountIds", JSONArray(accountIds.toList())),
        )
        return out.toCameraConfig()
    }

    /** Open a viewing session for a camera; returns the session id,
     *  stream URL and token. */
    suspend fun startCamera(id: String): CameraStart {
        // All three fields are read with getString, so a reply missing any of them throws instead
        // of yielding a partial CameraStart.
        val out = http.request("POST", "/cameras/${enc(id)}/view")
        return CameraStart(
            sessionId = out.getString("sessionId"),
            url = out.getString("url"),
            token = out.getString("token"),
        )
    }

    /** Keep a viewing session alive. */
    suspend fun cameraHeartbeat(sessionId: String) {
        http.request("POST", "/cameras/sessions/${enc(sessionId)}/heartbeat")
    }

    /** End a viewing session. */
    suspend fun stopCamera(sessionId: String) {
        // Takes the session id from startCamera, not the camera id.
        http.request("DELETE", "/cameras/sessions/${enc(sessionId)}")
    }

    // --- sensors ---

    /** Capteurs reconnus : nom, type, pièce et dernière lecture éventuelle. */
    suspend fun sensors(): BoxSensors {
        val out = http.request("GET", "/sensors")
        // A reply without a sensors array gives an empty list.
        val sensors = out.optJSONArray("sensors")?.let { arr ->
            List(arr.length()) { arr.getJSONObject(it).toSensor() }
        } ?: emptyList()
        // A missing pairing object falls back to an empty one, so toPairing always gets an object.
        val pairing = out.optJSONObject("pairing") ?: JSONObject()
        return BoxSensors(sensors, pairing.toPairing())
    }

    /** Edit a sensor's name, kind, room and/or enabled state. A non-null
     *  [roomId] moves it there; [detach] takes it out of any room instead. */
    suspend fun updateSensor(
        id: String,
        name: String? = null,
        kind: String? = null,
        roomId: String? = null,
        detach: Boolean = false,
        enabled: Boolean? = null,
    ): BoxSensor {
        // Only non-null arguments become keys; with all defaults the patch is empty.
        val patch = JSONObject()
        name?.let { patch.put("name", it) }
        kind?.let { patch.put("kind", it) }
        when {
            // detach takes priority over roomId and sends an explicit JSON null to clear the room;
            // when neither is set, roomId is omitted.
            detach -> patch.put("roomId", JSONObject.NULL)
            roomId != null -> patch.put("roomId", roomId)
        }
        enabled?.let { patch.put("enabled", it) }
        return http.request("PATCH", "/sensors/${enc(id)}", patch).toSensor()
    }

    /** Forget a sensor. */
    suspend fun removeSensor(id: String) { http.request("DELETE", "/sensors/${enc(id)}") }

    /** A sensor's full detail. */
    suspend fun sensorDetail(id: String): BoxSensorDetail {
        val out = http.request("GET", "/sensors/${enc(id)}/detail")
        return out.toDetail()
    }

    /*
     * Wraps the hub's HTTP endpoints for sensors, pairing, tablets and tasks in suspend functions that
     * run through the shared JsonHttp. Each call builds a path with ids passed through enc, sends an
     * optional JSONObject body and turns the reply into domain types. The task methods serve as the
     * TaskStore, returning the task as the hub saved it via CreatorTask.fromJson. A missing required
     * key throws JSONException.
     */
    /**
     * The client of the hub's Creator API.
     *
     * Optimistic concurrency: [update] echoes the `baseVersion` the caller edited along with the task.
     */

    // ---- home: sensors & tablets ----

    /** `POST /sensors/{id}/read` — asks the hub to read [property] from the sensor. */
    suspend fun readSensor(id: String, property: String) {
        http.request("POST", "/sensors/${enc(id)}/read", JSONObject().put("property", property))
    }

    /**
     * `POST /sensors/{id}/command` — sets [property] to [value]; the hub's `affectsDetection` flag
     * (false when absent) is returned in [CommandSent].
     */
    suspend fun commandSensor(id: String, property: String, value: Any?): CommandSent {
        val body = JSONObject().put("property", property).put("value", value)
        val resp = http.request("POST", "/sensors/${enc(id)}/command", body)
        // optBoolean means a reply of {} gives CommandSent(affectsDetection = false) instead of
        // failing.
        return CommandSent(affectsDetection = resp.optBoolean("affectsDetection", false))
    }

    /** `POST /sensors/{id}/raw` — sends [action] with a raw [payload] to the sensor. */
    @Throws(JSONException::class)
    suspend fun rawSensorCommand(id: String, action: String, payload: JSONObject) {
        http.request("POST", "/sensors/${enc(id)}/raw", JSONObject().put("action", action).put("payload", payload))
    }

    /** `POST /sensors/pairing` — open a pairing window for [seconds] (default 180 s). */
    suspend fun startPairing(seconds: Int = 180): BoxPairing =
        http.request("POST", "/sensors/pairing", JSONObject().put("seconds", seconds)).toPairing()

    /** `DELETE /sensors/pairing` — close the pairing window early. */
    suspend fun stopPairing(): BoxPairing =
        http.request("DELETE", "/sensors/pairing").toPairing()

    /** `DELETE /tablets/{id}` — revoke a paired tablet. */
    suspend fun removeTablet(id: String) {
        http.request("DELETE", "/tablets/${enc(id)}")
    }

    // ---- tasks ----

    @Throws(JSONException::class)
    suspend fun tasks(): List<CreatorTask> {
        val arr = http.requestArray("GET", "/tasks")
        // Maps indexes 0 until length, so an empty array gives an empty list, and one malformed
        // element aborts the whole list with JSONException.
        return (0 until arr.length()).map { CreatorTask.fromJson(arr.getJSONObject(it)) }
    }

    /** `GET /tasks/{id}` — the task with its lock and last run, when the hub reports them. */
    @Throws(JSONException::class)
    suspend fun task(id: String): TaskDetail {
        val resp = http.request("GET", "/tasks/${enc(id)}")
        // Only "task" is required; lock and lastRun become null when objectOrNull finds no object
        // under their key.
        return TaskDetail(
            task = CreatorTask.fromJson(resp.getJSONObject("task")),
            lock = resp.objectOrNull("lock")?.toLock(),
            lastRun = resp.objectOrNull("lastRun")?.let {
                // Once lastRun is present, at, outcome and source are all required, and getLong
                // and getString throw JSONException if one is missing.
                LastRun(it.getLong("at"), it.getString("outcome"), it.getString("source"))
            },
        )
    }

    @Throws(JSONException::class)
    override suspend fun create(draft: TaskDraft): CreatorTask =
        CreatorTask.fromJson(http.request("POST", "/tasks", draft.toJson()))

    @Throws(JSONException::class)
    override suspend fun create(draft: TaskDraft, taskId: String?): CreatorTask {
        // This overload puts the caller's id in the query string, while the body is the same draft
        // JSON as the overload above. Without an id it is the plain create.
        if (taskId == null) return create(draft)
        val idPart = "id=${enc(taskId)}"
        val resp = http.request("POST", "/tasks?$idPart", draft.toJson())
        return CreatorTask.fromJson(resp)
    }

    @Throws(JSONException::class)
    override suspend fun update(id: String, baseVersion: Int, draft: TaskDraft): CreatorTask {
        // Nests the draft under "task" beside the version, so baseVersion 3 sends
        // {"baseVersion":3,"task":{...}}.
        val body = JSONObject().put("baseVersion", baseVersion).put("task", draft.toJson())
        return CreatorTask.fromJson(http.request("PUT", "/tasks/${enc(id)}", body))
    }

    suspend fun delete(id: String) {
        // Any reply body is discarded, so only a failure raised by http reaches the caller.
        http.request("DELETE", "/tasks/${enc(id)}")
    }

    /**
     * Returns only the hub's runId, and getString throws JSONException if the reply lacks it.
     */
    @Throws(JSONException::class)
    suspend fun runNow(id: String): String =
        http.request("POST", "/tasks/${enc(id)}/run").getString("runId")

    /*
     * Wraps the server's task, event, planning and calendar endpoints as suspend calls. Every call
     * goes through the shared JsonHttp client: request for a single JSON object, requestArray for
     * lists. Ids and query values pass through enc before they go into a path, and request bodies are
     * built as JSONObject. Each reply is turned into a model through that model's fromJson.
     */
    // The calls for tasks, events, planning events and calendars.

    suspend fun setFlag(id: String, name: String, value: Boolean): CreatorTask =
        CreatorTask.fromJson(
            http.request("POST", "/tasks/${enc(id)}/flag", JSONObject().put("name", name).put("value", value))
        )

    suspend fun skipDay(id: String, date: String, skipped: Boolean = true): CreatorTask? {
        val r = http.request("POST", "/tasks/${enc(id)}/skip", JSONObject().put("date", date).put("skipped", skipped))
        // The skip reply may lack a task object; when objectOrNull yields nothing, the caller gets
        // null rather than an exception.
        val t = r.objectOrNull("task")
        return if (t != null) CreatorTask.fromJson(t) else null
    }

    // ---- Evenements / planning / calendriers / ICS ----------------------------

    suspend fun events(): List<CreatorEvent> {
        val array = http.requestArray("GET", "/events")
        // List(size) maps index i to element i, so server order is kept.
        return List(array.length()) { CreatorEvent.fromJson(array.getJSONObject(it)) }
    }

    suspend fun planningEvents(from: String, to: String): List<PlanningEvent> {
        // Both bounds are encoded separately so that characters like & or = inside a date cannot
        // break the query string.
        val array = http.requestArray("GET", "/planning/events?from=${enc(from)}&to=${enc(to)}")
        return List(array.length()) { PlanningEvent.fromJson(array.getJSONObject(it)) }
    }

    suspend fun createEvent(draft: EventDraft): CreatorEvent =
        CreatorEvent.fromJson(http.request("POST", "/events", draft.toJson()))

    /**
     * The draft is nested under "event" next to baseVersion, the version the caller last read.
     */
    suspend fun updateEvent(id: String, baseVersion: Int, draft: EventDraft): CreatorEvent =
        CreatorEvent.fromJson(
            http.request("PUT", "/events/${enc(id)}",
                JSONObject().put("baseVersion", baseVersion).put("event", draft.toJson()))
        )

    suspend fun deleteEvent(id: String) {
        http.request("DELETE", "/events/${enc(id)}")
    }

    suspend fun skipEventDay(id: String, date: String, skipped: Boolean = true): CreatorEvent? {
        val r = http.request("POST", "/events/${enc(id)}/skip", JSONObject().put("date", date).put("skipped", skipped))
        val e = r.objectOrNull("event")
        return if (e != null) CreatorEvent.fromJson(e) else null
    }

    suspend fun setEventState(event: PlanningEvent, date: String?, visible: Boolean? = null, enabled: Boolean? = null) {
        // The event is identified by source, sourceId and uid together; a null date is still sent,
        // as an explicit JSON null.
        val body = JSONObject()
            .put("source", event.source)
            .put("sourceId", event.sourceId)
            .put("uid", event.uid)
            .put("date", date ?: JSONObject.NULL)
        // Flags left null are omitted from the body, so one call can change visible, enabled, both
        // or neither.
        if (visible != null) body.put("visible", visible)
        if (enabled != null) body.put("enabled", enabled)
        http.request("POST", "/planning/events/state", body)
    }

    suspend fun calendars(): List<BoxCalendar> {
        val array = http.requestArray("GET", "/calendars")
        return List(array.length()) { BoxCalendar.fromJson(array.getJSONObject(it)) }
    }

    suspend fun addCalendar(name: String, url: String?, ics: String?, reminderMinutes: Int?): BoxCalendar {
        // A null reminderMinutes is sent as JSON null, while a null url or ics leaves that key out
        // entirely.
        val body = JSONObject().put("name", name).put("reminderMinutes", reminderMinutes ?: JSONObject.NULL)
        if (url != null) body.put("url", url)
        if (ics != null) body.put("ics", ics)
        return BoxCalendar.fromJson(http.request("POST", "/calendars", body))
    }

    /*
     * Sends calendar, task-lock, template and media-library requests to the server as suspend calls
     * over the shared JsonHttp client. Each method builds an optional JSON body, sends it with an HTTP
     * verb to a path whose ids pass through enc, and turns the JSON reply into a model object. Apart
     * from http, no state is held between calls.
     */
    // Its calendar, lock, template and media calls to the server.

    // --- calendriers ---
    suspend fun updateCalendar(id: String, enabled: Boolean? = null,
                               name: String? = null, reminderMinutes: Int? = null,
                               noReminder: Boolean = false): BoxCalendar {
        // Only arguments that are given become keys, so a call with every option left at its
        // default sends an empty object.
        val body = JSONObject()
        if (enabled != null) body.put("enabled", enabled)
        if (name != null) body.put("name", name)
        // noReminder wins over reminderMinutes: with reminderMinutes = 15 and noReminder = true,
        // the body is {"reminderMinutes": null}. If neither is set, the key is left out entirely.
        when {
            noReminder -> body.put("reminderMinutes", JSONObject.NULL)
            reminderMinutes != null -> body.put("reminderMinutes", reminderMinutes)
        }
        return BoxCalendar.fromJson(http.request("PATCH", "/calendars/${enc(id)}", body))
    }
    suspend fun syncCalendar(id: String): BoxCalendar =
        BoxCalendar.fromJson(http.request("POST", "/calendars/${enc(id)}/sync"))
    suspend fun deleteCalendar(id: String) {
        http.request("DELETE", "/calendars/${enc(id)}")
    }

    // --- verrou ---
    suspend fun lock(id: String): TaskLock =
        http.request("POST", "/tasks/${enc(id)}/lock").toLock()
    /**
     * Any response body is ignored, unlike lock, which parses it into a TaskLock.
     */
    suspend fun unlock(id: String) { http.request("DELETE", "/tasks/${enc(id)}/lock") }

    // --- gabarits ---
    suspend fun templates(): List<TemplateInfo> {
        val a: JSONArray = http.requestArray("GET", "/templates")
        // An empty array gives an empty list, and an element without "id" or "name" makes
        // getString throw a JSONException.
        return (0 until a.length()).map {
            TemplateInfo(a.getJSONObject(it).getString("id"),
                a.getJSONObject(it).getString("name"))
        }
    }

    suspend fun saveTemplate(taskId: String, name: String): TemplateInfo {
        val o = http.request("POST", "/templates", JSONObject().put("taskId", taskId).put("name", name))
        return TemplateInfo(o.getString("id"), o.getString("name"))
    }

    suspend fun renameTemplate(id: String, name: String) {
        http.request("PUT", "/templates/${enc(id)}", JSONObject().put("name", name))
    }

    suspend fun deleteTemplate(id: String) { http.request("DELETE", "/templates/${enc(id)}") }

    /**
     * This call and importTemplateAsSubtask post to the same endpoint. They differ only in whether
     * the body carries "schedule" or "parent", and both read the created task from the reply's
     * "root" object.
     */
    suspend fun importTemplate(id: String, schedule: Schedule): CreatorTask {
        val o = http.request("POST", "/templates/${enc(id)}/import",
            JSONObject().put("schedule", schedule.toJson()))
        return CreatorTask.fromJson(o.getJSONObject("root"))
    }

    suspend fun importTemplateAsSubtask(id: String, link: ParentLink): CreatorTask {
        val o = http.request("POST", "/templates/${enc(id)}/import",
            JSONObject().put("parent", link.toJson()))
        return CreatorTask.fromJson(o.getJSONObject("root"))
    }

    // --- médias (bibliothèque) ---
    suspend fun media(): List<MediaItem> {
        val a: JSONArray = http.requestArray("GET", "/media")
        return (0 until a.length()).map { a.getJSONObject(it).toMedia() }
    }

    suspend fun renameMedia(id: String, filename: String): MediaItem {
        // Only the filename is sent, and the updated item is parsed from the reply.
        val o = http.request("PATCH", "/media/${enc(id)}", JSONObject().put("filename", filename))
        return o.toMedia()
    }

    /*
     * Wraps the box's HTTP API: most calls go through the shared JsonHttp, which takes a verb and a
     * path and returns parsed JSON that is mapped here into model objects. Media upload is the
     * exception: it builds its own OkHttp request against http.base, adds the bearer token itself and
     * runs on the IO dispatcher. The constructor token feeds both the default JsonHttp and the headers
     * built here.
     */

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
                json.toMedia()
            }
        } catch (e: IOException) {
            // Code 0 marks a failure with no HTTP answer; only IOException is turned into it.
            throw ApiException(0, "Boîtier injoignable")
        }
    }

    // ── Sauvegarde ─────────────────────────────────────────────────────────
    // État de la sauvegarde du boîtier.

    suspend fun backupStatus(): BoxBackupStatus =
        http.request("GET", "/backup/status").toBackupStatus()

    // Destinations de sauvegarde proposées par le boîtier.
    suspend fun backupDestinations(): List<BackupDestination> {
        val o = http.request("GET", "/backup/destinations")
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

    /*
     * Wraps the backup service's HTTP endpoints as suspend calls, sending JSON bodies through one of
     * two JsonHttp clients and turning the JSON replies into model objects. Quick reads, deletes and
     * reminder changes go through http, while saves, tests, formatting, backup runs and restores go
     * through longHttp. No state is kept between calls, and each method makes exactly one request.
     */
    // Calls that manage WebDAV settings, USB formatting, restore progress, and backup settings,
    // runs, listings and restores.

  suspend fun webdavSettings(): WebDavInfo? =
    http.request("GET", "/backup/webdav").toWebDavInfo()

  suspend fun saveWebdav(url: String, username: String, password: String?): WebDavInfo? =
    longHttp.request("PUT", "/backup/webdav", JSONObject().put("url", url).put("username", username).apply {
      // The password key is sent only when a non-empty value is given; null or "" leaves it out of
      // the body.
      if (!password.isNullOrEmpty()) put("password", password)
    }).toWebDavInfo()

  suspend fun testWebdav(): WebDavInfo? =
    longHttp.request("POST", "/backup/webdav/test").toWebDavInfo()

  suspend fun forgetWebdav() { http.request("DELETE", "/backup/webdav") }

  suspend fun formatUsb(device: String): String =
    longHttp.request("POST", "/backup/usb/format", JSONObject().put("device", device)).optString("message")

  suspend fun restoreProgress(): RestoreProgress =
    http.request("GET", "/restore/status").let {
      // Missing fields fall back to state "idle", an empty message and zero counts.
      RestoreProgress(it.optString("state", "idle"), it.optString("message"), it.optInt("done"), it.optInt("total"))
    }

  suspend fun saveBackupSettings(
    destination: String, schedule: String, time: String, password: String?,
  ): BackupSaveResult {
    val res = longHttp.request("PUT", "/backup/settings", JSONObject()
      .put("destination", destination).put("schedule", schedule).put("time", time).apply {
        if (!password.isNullOrEmpty()) put("password", password)
      })
    // transfer is null when the reply has no "transfer" object.
    val transfer = res.optJSONObject("transfer")?.let {
      BackupTransfer(
        it.optString("from"), it.optString("fromLabel"),
        it.optInt("configs"), it.optInt("videos"), it.optBoolean("removedFromSource"),
      )
    }
    return BackupSaveResult(res.toBackupStatus(), transfer)
  }

  suspend fun clearBackupCopies(destination: String) {
    // The destination sits in a path segment here, so any "+" that enc produces is rewritten to
    // "%20".
    http.request("DELETE", "/backup/copies/${enc(destination).replace("+", "%20")}")
  }

  suspend fun setBackupReminders(enabled: Boolean): BoxBackupStatus =
    http.request("PUT", "/backup/reminders", JSONObject().put("enabled", enabled)).toBackupStatus()

  suspend fun runBackup(): BackupLast = longHttp.request("POST", "/backup/run").toBackupLast()

  suspend fun listBackups(destination: String): List<BackupCopy> {
    val res = http.request("GET", "/backup/list?destination=${enc(destination)}")
    // A reply without a "backups" array yields an empty list rather than an error.
    val arr = res.optJSONArray("backups") ?: return emptyList()
    return (0 until arr.length()).map { i ->
      val o = arr.getJSONObject(i)
      // getString throws if a copy lacks a name, while createdAt and schema default to 0; the list
      // is then ordered newest first.
      BackupCopy(o.getString("name"), o.optLong("createdAt"), o.optInt("schema"))
    }.sortedByDescending { it.createdAt }
  }

  suspend fun restoreBackup(destination: String, password: String, configName: String?) {
    longHttp.request("POST", "/restore", JSONObject()
      .put("destination", destination).put("password", password).apply {
        // As with the password, the config key is left out when configName is null or empty.
        if (!configName.isNullOrEmpty()) put("config", configName)
      })
  }

  /**
   * Returns null when the reply has no "webdav" object; testedAt stays null when the key is absent
   * or JSON null, since isNull covers both cases.
   */
  private fun JSONObject.toWebDavInfo(): WebDavInfo? =
    optJSONObject("webdav")?.let {
      WebDavInfo(
        it.optString("url"), it.optString("username"),
        if (it.isNull("testedAt")) null else it.optLong("testedAt"),
        it.optStringOrNull("lastError"),
      )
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
        limit: Int = JOURNAL_LIMIT,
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
