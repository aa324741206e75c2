package com.pelberio.mika.remote

import com.pelberio.mika.core.agent.GateReason
import com.pelberio.mika.core.remote.*
import com.pelberio.mika.core.agent.TaskState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Issue 7: RemoteTaskService's argument checks and the errors a remote caller sees. */
class RemoteTaskServiceTest {
    private class Tasks : RemoteTasks {
        val tasks = linkedMapOf<String, RemoteTask>()
        var cancelled = mutableListOf<String>()
        override fun start(goal: String, conversation: String?, requestId: String?): StartOutcome {
            val task = RemoteTask(requestId ?: "t${tasks.size}", conversation ?: RemoteTaskService.newConversation(), goal, 0, TaskState.Running(0, "go"))
            tasks[task.id] = task
            return StartOutcome.Started(task)
        }
        override fun get(id: String) = tasks[id]
        override fun list(limit: Int) = tasks.values.take(limit)
        override fun answer(id: String, text: String) = true
        override fun steer(id: String, text: String): String? = "m1"
        override fun cancel(id: String) = cancelled.add(id)
    }

    private val tasks = Tasks()
    private val service = RemoteTaskService(tasks, pollMs = 10)

    private fun code(block: () -> Unit): RemoteTaskError.Code? =
        (runCatching(block).exceptionOrNull() as? RemoteTaskError)?.code

    @Test
    fun argumentErrors() {
        assertEquals(RemoteTaskError.Code.INVALID_ARGUMENT, code { service.start("  ") })
        assertEquals(RemoteTaskError.Code.INVALID_ARGUMENT, code { service.start("x".repeat(4_001)) })
        assertEquals(RemoteTaskError.Code.INVALID_ARGUMENT, code { service.start("go", conversation = "not-mcp") })
        assertEquals(RemoteTaskError.Code.INVALID_ARGUMENT, code { service.start("go", requestId = "ABC") })
        assertEquals(RemoteTaskError.Code.INVALID_ARGUMENT, code { service.list(0) })
        assertEquals(RemoteTaskError.Code.NOT_FOUND, code { service.get("nope") })
        val task = service.start("go")
        assertEquals(RemoteTaskError.Code.INVALID_ARGUMENT, code { runBlocking { service.wait(task.id, 51) } })
        assertEquals(RemoteTaskError.Code.CONFLICT, code { service.answer(task.id, "yes") })
        assertTrue(tasks.tasks.size == 1)
    }

    @Test
    fun statusWordsAndCancel() = runBlocking {
        val task = service.start("go", RemoteTaskService.newConversation())
        assertEquals("running", RemoteStatus.of(task.state))
        tasks.tasks[task.id] = task.copy(state = TaskState.Held(GateReason("waiting_user", "tap", needsYou = true)))
        assertEquals(RemoteTaskError.Code.CONFLICT, code { service.steer(task.id, "faster") })
        tasks.tasks[task.id] = task.copy(state = TaskState.Cancelled)
        val wait = service.wait(task.id, 1)
        assertFalse(wait.changed)
        val cancel = service.cancel(task.id)
        assertFalse(cancel.accepted)
        assertEquals("cancelled", cancel.status)
        assertTrue(tasks.cancelled.isEmpty())
    }
}
