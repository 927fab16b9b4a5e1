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
 * detectionProperty and detectionRule are null when the detection object is missing. lastPayload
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
        lastPayload = last?.optJSONObject("payload")?.toString(2),
        lastAt = last?.optLongOrNull("at"),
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
