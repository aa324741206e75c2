package com.pelberio.mika.task

import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.uistate.AppWait
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** TaskGate's holds and counted resumes, and ResourceScheduler's waits and deadlock check. */
@RunWith(RobolectricTestRunner::class) // the gate's hold texts are string resources
class GateAndSchedulerTest {
    @Test fun gateHoldsUntilACountedResumeAndRefusesRemoteResumesOfPhoneOnlyAndLockedWaits() = runBlocking {
        val locked = MutableStateFlow(false)
        val shell = MutableStateFlow(true)
        var moves = 0
        val gate = TaskGate(locked, shell) { ++moves > 1 } // the first move back fails
        val held = MutableStateFlow<TaskState?>(null)
        suspend fun heldBy(test: (TaskState.Held) -> Boolean) =
            withTimeout(5_000) { held.first { it is TaskState.Held && test(it) } }
        fun pass(phone: Boolean = true) = async { gate.pass({ phone }) { held.value = it } }

        // A resume made between the move and the step counts; the failed move back waits for the next one.
        gate.onTaskMovedAway(); gate.resume()
        val moved = pass()
        heldBy { it.reason.why == TaskGate.MOVE_BACK_FAILED }
        assertTrue(gate.resumeRemote { true })
        withTimeout(5_000) { moved.await() }
        assertFalse(gate.movedAwayPending); assertNull(held.value)

        val user = async { gate.pauseForUser("on the phone") { held.value = it } }
        heldBy { it.reason.needsYou }
        assertFalse(gate.resumeRemote { error("claimed during a phone-only wait") })
        gate.resume(); withTimeout(5_000) { user.await() }

        // Locked: no remote resume; a step off the phone ignores the shell being down.
        locked.value = true; shell.value = false
        val off = pass(phone = false)
        heldBy { it.reason == TaskGate.LOCKED }
        assertFalse(gate.resumeRemote { true })
        locked.value = false; withTimeout(5_000) { off.await() }

        gate.onUserOnPage()
        val page = pass(phone = false)
        heldBy { it.reason.why == TaskGate.USER_ON_PAGE }
        assertTrue(gate.resumeRemote { true }); withTimeout(5_000) { page.await() }
    }

    @Test fun schedulerWaitsForAReleaseAndRefusesAWaitThatClosesACycle() = runBlocking {
        val s = ResourceScheduler()
        val active = { _: String -> true }
        assertTrue(s.reserveApp("x", "A", active) { true } && s.reserveApp("y", "B", active) { true })
        assertFalse(s.reserveApp("x", "B", active) { true })
        assertTrue(s.appFree("x", "B", { it != "A" }) { true }) // an inactive holder blocks nobody
        assertTrue(s.appFree("x", "B", active) { false }) // nor one no longer used
        suspend fun wait(pkg: String, owner: String, ms: Long) =
            s.awaitApp(pkg, owner, ms, active, { s.appFree(pkg, owner, active) { true } }, pollMs = 60_000)

        assertEquals(AppWait.TimedOut, wait("x", "B", 100))
        // A waits on y (held by B): B waiting on x would close the cycle.
        val a = async(start = UNDISPATCHED) { wait("y", "A", 300) }
        assertEquals(AppWait.WouldDeadlock, wait("x", "B", 1_000))
        assertEquals(AppWait.TimedOut, a.await())
        // A's wait edge is gone after its timeout, so B may wait again; A's release wakes it before the poll.
        val b = async(start = UNDISPATCHED) { wait("x", "B", 5_000) }
        s.releaseOwner("A")
        assertEquals(AppWait.Free, withTimeout(2_000) { b.await() })
    }
}
