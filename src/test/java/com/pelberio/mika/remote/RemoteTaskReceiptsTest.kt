/*
 * Checks RemoteTaskReceipts across two instances on the same context. The first instance inserts a
 * task, claims its start, records an end and closes; the second reads the same record back. A
 * RemoteTaskHub with no live runs then shows that status and listing come from the stored receipt,
 * and that forgetting the conversation removes it.
 */
package com.pelberio.mika.remote

import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.remote.RemoteSteer
import com.pelberio.mika.core.remote.RemoteTask
import com.pelberio.mika.core.remote.RemoteTaskError
import com.pelberio.mika.core.remote.RemoteTaskService
import com.pelberio.mika.task.RemoteTaskHub
import com.pelberio.mika.task.RemoteTaskReceipts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Remote task receipts keep a task's outcome after its run and across a restart. */
@RunWith(RobolectricTestRunner::class)
class RemoteTaskReceiptsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A fixed task id, so the reopened store is looked up by the same key.
     */
    private val id = "2b1f8a52-0c1e-4d6e-9a57-0d2f4b7c1e11"

    @Test
    fun receiptsSurviveRestart() {
        val conversation = RemoteTaskService.newConversation()
        RemoteTaskReceipts(context).apply {
            insert(RemoteTask(id, conversation, "find the bill", 1_000, null), generatedConversation = true)
            // The first claimStart on a new task succeeds.
            assertTrue(claimStart(id))
            // A second claim and a cancel-before-start both fail once the run has begun.
            assertFalse(claimStart(id))
            assertFalse(finish(id, TaskState.Cancelled, emptyList(), onlyUnstarted = true))
            // The failure, its kind and the steer list are written together in one call.
            assertTrue(finish(id, TaskState.Failed("no signal", FailKind.Tool), listOf(RemoteSteer("m1", "applied"))))
            // The first end recorded is kept.
            assertFalse(finish(id, TaskState.Cancelled, emptyList()))
            // Closed before a second instance opens the same receipts.
            close()
        }
        val reopened = RemoteTaskReceipts(context)
        val task = reopened.find(id)!!
        assertEquals(TaskState.Failed("no signal", FailKind.Tool), task.state)
        assertEquals(listOf(RemoteSteer("m1", "applied")), task.steers)
        // find with the same goal returns the stored task; a different goal under the same id
        // throws RemoteTaskError with CONFLICT.
        assertEquals(task, reopened.find(id, "find the bill", null))
        val reused = runCatching { reopened.find(id, "something else", null) }.exceptionOrNull()
        assertEquals(RemoteTaskError.Code.CONFLICT, (reused as RemoteTaskError).code)
        // The hub answers from the receipt after a restart, with no live run.
        val hub = RemoteTaskHub(context, runs = { emptyList() })
        // runs supplies no live run, so the status can come only from the receipt.
        assertEquals("failed", com.pelberio.mika.core.remote.RemoteStatus.of(hub.get(id)!!.state))
        assertEquals(listOf(id), hub.list(10).map { it.id })
        // Forgetting the conversation removes its receipts, so the id no longer resolves.
        hub.forget(conversation)
        assertNull(hub.get(id))
    }
}
