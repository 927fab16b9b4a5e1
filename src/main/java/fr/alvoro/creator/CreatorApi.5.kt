/*
 * Wraps the server's task, event, planning and calendar endpoints as suspend calls. Every call
 * goes through the shared JsonHttp client: request for a single JSON object, requestArray for
 * lists. Ids and query values pass through enc before they go into a path, and request bodies are
 * built as JSONObject. Each reply is turned into a model through that model's fromJson, and the
 * `as JSONObject` cast throws when the reply is not an object.
 */
package fr.alvoro.creator

import fr.alvoro.core.JsonHttp
import org.json.JSONObject

// Part of the CreatorApi class: the calls for tasks, events, planning events and calendars.
// Declared in other parts of the class:
//   companion object: val uploadClient: OkHttpClient
//   private fun enc(value: String): String
class CreatorApi(private val http: JsonHttp) : TaskStore {

    suspend fun setFlag(id: String, name: String, value: Boolean): CreatorTask =
        CreatorTask.fromJson(
            http.request("POST", "/tasks/${enc(id)}/flag", JSONObject().put("name", name).put("value", value)) as JSONObject
        )

    suspend fun skipDay(id: String, date: String, skipped: Boolean = true): CreatorTask? {
        val r = http.request("POST", "/tasks/${enc(id)}/skip", JSONObject().put("date", date).put("skipped", skipped))
        // The skip reply may lack a task object; when objectOrNull yields nothing, the caller gets
        // null rather than an exception.
        val t = objectOrNull(r as JSONObject, "task")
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
        CreatorEvent.fromJson(http.request("POST", "/events", draft.toJson()) as JSONObject)

    /**
     * The draft is nested under "event" next to baseVersion, the version the caller last read.
     */
    suspend fun updateEvent(id: String, baseVersion: Int, draft: EventDraft): CreatorEvent =
        CreatorEvent.fromJson(
            http.request("PUT", "/events/${enc(id)}",
                JSONObject().put("baseVersion", baseVersion).put("event", draft.toJson())) as JSONObject
        )

    suspend fun deleteEvent(id: String) {
        http.request("DELETE", "/events/${enc(id)}")
    }

    suspend fun skipEventDay(id: String, date: String, skipped: Boolean = true): CreatorEvent? {
        val r = http.request("POST", "/events/${enc(id)}/skip", JSONObject().put("date", date).put("skipped", skipped))
        val e = objectOrNull(r as JSONObject, "event")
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
        return BoxCalendar.fromJson(http.request("POST", "/calendars", body) as JSONObject)
    }
}
