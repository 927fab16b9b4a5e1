/*
 * Runs TaskDraftService against a loopback server that answers /tasks with 422 when the body holds
 * Refus and with 503 otherwise, then checks what the UnsentVault keeper holds. A 503 keeps the
 * draft on the phone until 20 are held for one box and aidant. A 422 is reported with the server's
 * message and is not kept, and a blank title is Invalid. Reopening the keeper over the same file
 * must give the twenty back in send order, with the task ids the service put in its request paths.
 */
package fr.alvoro.creator

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import fr.alvoro.core.LoopbackServer
import fr.alvoro.stubs.AndroidKeyStoreStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Failed sends kept on the phone: at most 20 per box and aidant, in an encrypted file. */
@RunWith(RobolectricTestRunner::class)
class UnsentOutboxTest {
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun keystore() = AndroidKeyStoreStub.install()

    private fun draft(title: String) =
        TaskDraft(title, Schedule.Daily(emptySet(), "08:00"), content = Content(ContentKind.QUESTION, null, "Ça va ?"))

    @Test
    fun failedSendsAreKeptUpToTwentyAndSurviveARestartEncrypted() = runBlocking {
        LoopbackServer().route("/tasks") { c ->
            if ("Refus" in c.body) 422 to """{"error":"invalid","message":"titre"}""" else 503 to ""
        }.start().use { s ->
            val keeper = UnsentVault.keeper(context, "box1", "ana")!!
            val service = TaskDraftService(CreatorApi(s.url, "tok"), keeper) { emptyList() }
            repeat(20) { i -> assertTrue((service.submit(draft("Tâche $i")) as SubmitResult.Failed).keptOnPhone) }
            val full = service.submit(draft("Tâche 20")) as SubmitResult.Failed
            assertFalse(full.keptOnPhone)
            assertTrue("(20)" in full.message)
            val refused = service.submit(draft("Refus")) as SubmitResult.Failed
            assertEquals(SubmitResult.Failed("Le boîtier refuse cette tâche : titre"), refused)
            assertTrue(service.submit(draft(" ")) is SubmitResult.Invalid)

            // A new vault over the same file (as after a restart) finds the twenty, in order.
            val reopened = UnsentVault.keeper(context, "box1", "ana")!!.list()
            assertEquals((0 until 20).map { "Tâche $it" }, reopened.map { it.draft.title })
            // Each request path carries the id after id=, and the kept task ids match the first
            // twenty calls in order.
            assertEquals(s.calls.take(20).map { it.path.substringAfter("id=") }, reopened.map { it.taskId })
            assertTrue(UnsentVault.keeper(context, "box1", "bob")!!.list().isEmpty())
            // The file on disk does not hold the field name as plain text.
            assertFalse("taskId" in File(context.filesDir, "unsent-tasks.enc").readText())

            // Abandoning one frees a place; the aidant's logout clears them all.
            keeper.unsent.remove("box1", "ana", reopened.first().taskId)
            assertTrue((service.submit(draft("Tâche 21")) as SubmitResult.Failed).keptOnPhone)
            UnsentVault.clearAidant(context, "ana")
            assertTrue(keeper.list().isEmpty())
        }
    }
}
