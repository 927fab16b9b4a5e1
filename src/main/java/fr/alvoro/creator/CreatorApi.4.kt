/*
 * Wraps the hub's HTTP endpoints for sensors, pairing, tablets and tasks in suspend functions that
 * run through the shared JsonHttp. Each call builds a path with ids passed through enc, sends an
 * optional JSONObject body and turns the reply into domain types. The task methods serve as the
 * TaskStore, returning the task as the hub saved it via CreatorTask.fromJson. Replies are cast to
 * JSONObject, so a reply of another shape throws ClassCastException, and a missing required key
 * throws JSONException.
 */
package fr.alvoro.creator

import fr.alvoro.core.JsonHttp
import org.json.JSONException
import org.json.JSONObject

/**
 * The client of the hub's Creator API.
 *
 * Optimistic concurrency: [update] echoes the `baseVersion` the caller edited along with the task.
 */
class CreatorApi(private val http: JsonHttp) : TaskStore {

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
        val resp = http.request("POST", "/sensors/${enc(id)}/command", body) as JSONObject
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
        toPairing(http.request("POST", "/sensors/pairing", JSONObject().put("seconds", seconds)) as JSONObject)

    /** `DELETE /sensors/pairing` — close the pairing window early. */
    suspend fun stopPairing(): BoxPairing =
        toPairing(http.request("DELETE", "/sensors/pairing") as JSONObject)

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
        val resp = http.request("GET", "/tasks/${enc(id)}") as JSONObject
        // Only "task" is required; lock and lastRun become null when objectOrNull finds no object
        // under their key.
        return TaskDetail(
            task = CreatorTask.fromJson(resp.getJSONObject("task")),
            lock = objectOrNull(resp, "lock")?.toLock(),
            lastRun = objectOrNull(resp, "lastRun")?.let {
                // Once lastRun is present, at, outcome and source are all required, and getLong
                // and getString throw JSONException if one is missing.
                LastRun(it.getLong("at"), it.getString("outcome"), it.getString("source"))
            },
        )
    }

    @Throws(JSONException::class)
    override suspend fun create(draft: TaskDraft): CreatorTask =
        CreatorTask.fromJson(http.request("POST", "/tasks", draft.toJson()) as JSONObject)

    @Throws(JSONException::class)
    override suspend fun create(draft: TaskDraft, taskId: String): CreatorTask {
        // This overload puts the caller's id in the query string, while the body is the same draft
        // JSON as the overload above.
        val idPart = "id=${enc(taskId)}"
        val resp = http.request("POST", "/tasks?$idPart", draft.toJson()) as JSONObject
        return CreatorTask.fromJson(resp)
    }

    @Throws(JSONException::class)
    override suspend fun update(id: String, baseVersion: Int, draft: TaskDraft): CreatorTask {
        // Nests the draft under "task" beside the version, so baseVersion 3 sends
        // {"baseVersion":3,"task":{...}}.
        val body = JSONObject().put("baseVersion", baseVersion).put("task", draft.toJson())
        return CreatorTask.fromJson(http.request("PUT", "/tasks/${enc(id)}", body) as JSONObject)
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
        (http.request("POST", "/tasks/${enc(id)}/run") as JSONObject).getString("runId")

}
