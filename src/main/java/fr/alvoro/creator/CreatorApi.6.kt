/*
 * Sends calendar, task-lock, template and media-library requests to the server as suspend calls
 * over the shared JsonHttp client. Each method builds an optional JSON body, sends it with an HTTP
 * verb to a path whose ids pass through enc, and turns the JSON reply into a model object. Apart
 * from http, no state is held between calls.
 */
package fr.alvoro.creator

import fr.alvoro.core.JsonHttp
import org.json.JSONArray
import org.json.JSONObject

// This file shows part of the CreatorApi class: its calendar, lock, template and media calls
// to the server. Members used here but declared in other parts:
//   private fun enc(value: String): String
class CreatorApi(private val http: JsonHttp) : TaskStore {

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

}
