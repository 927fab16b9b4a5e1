/*
 * Tests CreatorApi and the UnsentTasks outbox on loopback servers. It covers how box error replies
 * become ApiException fields and French messages, how a kept creation or edit is resent, and what
 * stays after a conflict. It also checks when chooseBoxRoute goes direct and when it goes through
 * the server's relay.
 */
package fr.alvoro.creator

import fr.alvoro.core.ApiException
import fr.alvoro.core.LoopbackServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The box client against a loopback box: error mapping, the outbox resend, the route choice. */
@RunWith(RobolectricTestRunner::class)
class BoxClientTest {
    /**
     * The padded title lets the test check that the sent task is trimmed to "Pilule".
     */
    private val draft = TaskDraft(title = " Pilule ", schedule = Schedule.Daily(emptySet(), "08:00"))

    private fun taskJson(id: String, version: Int) =
        draft.toJson().put("id", id).put("version", version).toString()

    /**
     * Outbox storage held in memory; every write succeeds.
     */
    private fun memory() = object : UnsentStorage {
        var text: String? = null
        override fun read() = text
        override fun write(text: String): Boolean { this.text = text; return true }
    }

    private suspend fun failure(block: suspend () -> Unit): ApiException {
        try { block() } catch (e: ApiException) { return e }
        fail("no ApiException"); throw IllegalStateException()
    }

    @Test
    fun boxErrorsReachTheUserAsCreatorMessages() = runBlocking {
        LoopbackServer()
            .route("/tasks/") { 409 to """{"error":"version_conflict"}""" }
            .route("/templates") { 503 to "oops" }
            .route("/media") { 401 to """{"error":"locked"}""" }
            .route("/events") { 422 to """{"error":"invalid","message":"heure manquante"}""" }
            .start().use { s ->
                val api = CreatorApi(s.url, "tok")
                val conflict = failure { api.update("t 1", 3, draft) }
                assertEquals(409, conflict.code)
                assertEquals("version_conflict", conflict.errorCode)
                assertTrue(creatorMessage(conflict).startsWith("Un autre aidant a modifié"))
                val put = s.calls.single()
                // The space in the id reaches the path as "+".
                assertEquals("PUT /tasks/t+1", "${put.method} ${put.path}")
                assertEquals("Bearer tok", put.headers["authorization"])
                val body = JSONObject(put.body)
                assertEquals(3, body.getInt("baseVersion"))
                assertEquals("Pilule", body.getJSONObject("task").getString("title"))

                // A 503 with a non-JSON body maps to the unreachable-box message.
                assertTrue(creatorMessage(failure { api.templates() }).startsWith("Le boîtier est injoignable"))
                // A 401 maps to the expired-session message whatever its error code.
                assertEquals("Ta session a expiré : reconnecte-toi.", creatorMessage(failure { api.media() }))
                val event = EventDraft("Marché", null, Schedule.Once("2026-05-02", "09:00"), null, null)
                assertEquals("Le boîtier refuse cette tâche : heure manquante",
                    creatorMessage(failure { api.createEvent(event) }))
            }
    }

    @Test
    fun retryResendsACreationUnderItsIdAndKeepsAConflictedEdit() = runBlocking {
        LoopbackServer()
            .route("/tasks") { c ->
                if (c.method == "POST") 200 to taskJson("n1", 1) else 409 to """{"error":"version_conflict"}"""
            }
            .start().use { s ->
                val api = CreatorApi(s.url, "tok")
                val outbox = UnsentTasks(memory())
                val created = outbox.keepCreation("b", "a", draft, "x", 1, taskId = "n1")!!
                val edited = outbox.keepUpdate("b", "a", CreatorTask("t1", 3, draft, "", ""), draft, "x", 2)!!

                val sent = outbox.retry(created, api) as RetryResult.Sent
                assertEquals("n1", sent.task.id)
                // The resend of a kept creation carries its id in the query, so it is created
                // under that same id.
                assertEquals("POST /tasks?id=n1", s.calls[0].let { "${it.method} ${it.path}" })

                assertTrue(outbox.retry(edited, api) is RetryResult.Conflict)
                // The conflicted edit still sends the version it started from.
                assertEquals(3, JSONObject(s.calls[1].body).getInt("baseVersion"))
                // The sent creation has left the outbox; the edit stays, flagged as a conflict
                // with its message.
                val kept = outbox.list("b", "a").single()
                assertEquals("t1", kept.taskId)
                assertTrue(kept.conflict)
                assertTrue(kept.lastError!!.startsWith("Un autre aidant"))
            }
        LoopbackServer().route("/tasks") { 503 to "" }.start().use { s ->
            val outbox = UnsentTasks(memory())
            val task = outbox.keepCreation("b", "a", draft, "x", 1)!!
            // A 503 leaves the creation StillUnsent, kept without a conflict flag.
            assertTrue(outbox.retry(task, CreatorApi(s.url, "tok")) is RetryResult.StillUnsent)
            assertFalse(outbox.list("b", "a").single().conflict)
        }
    }

    @Test
    fun routeIsDirectOnlyOnTheLocalNetworkWhenTheBoxAnswers() = runBlocking {
        LoopbackServer().route("/health") { 200 to "{}" }.start().use { s ->
            assertEquals(BoxRoute(s.url, false), chooseBoxRoute(s.url + "/", "http://srv/", "h1"))
            assertEquals(
                BoxRoute("http://srv/api/relay/h1", true),
                chooseBoxRoute(s.url, "http://srv/", "h1", onLocalNetwork = false),
            )
        }
        LoopbackServer().route("/health") { 503 to "" }.start().use { s ->
            assertEquals(BoxRoute("http://srv/api/relay/h1", true), chooseBoxRoute(s.url, "http://srv", "h1"))
            // Without a box id or a box address there is no route.
            assertNull(chooseBoxRoute(s.url, "http://srv", null))
            assertNull(chooseBoxRoute(null, "", "h1"))
        }
    }
}
