/*
 * Checks KelvinTaskBridgeService end to end. connect() signs the account in to a KelvinRelay,
 * waits for a main model, starts the service, and returns the TaskBridgeRelay the relay built
 * through its wrap hook. That bridge plays the computer side, sending submit, status, cancel and
 * steer requests. Tasks run for real in the app, so the tests poll with until() instead of waiting
 * fixed times. After each test the service is destroyed and the relay closed.
 */
package com.pelberio.mika.remote

import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.kelvin.KelvinTaskBridgeService
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.kelvin.KelvinRelay
import stubs.kelvinbridge.TaskBridgeRelay
import stubs.keystore.AndroidKeyStoreStandIn

/** The Kelvin task bridge against the relay stand-in, with real task runs on the phone. */
@RunWith(RobolectricTestRunner::class)
class KelvinBridgeTest {
    /**
     * Set from inside the wrap lambda when the relay creates its bridge; it is null until then.
     */
    private var bridge: TaskBridgeRelay? = null
    /**
     * wrap builds a TaskBridgeRelay from the relay's own arguments and records it in bridge.
     */
    private val relay = KelvinRelay(wrap = { http, check -> TaskBridgeRelay(http, check).also { bridge = it } })
    private val app = RuntimeEnvironment.getApplication() as MikaApp

    /**
     * buildService only prepares the controller; create and startCommand run later in connect(),
     * after sign-in.
     */
    private val service = Robolectric.buildService(KelvinTaskBridgeService::class.java)

    @After
    fun close() {
        // The service's account watch outlives the test otherwise (the account store is process-wide).
        service.destroy()
        relay.close()
    }

    private fun connect(): TaskBridgeRelay = runBlocking {
        AndroidKeyStoreStandIn.install()
        app.kelvinAccount.login(relay.url, "ann", relay.password, consent = true)
        // Waits for roles.main to be set by the login, so tasks submitted afterwards have a model
        // to run on.
        withTimeout(5_000) { app.providers.roles.first { it.main != null } }
        service.create().startCommand(0, 1)
        // The bridge is returned only after awaitRegistered returns, so the first request goes out
        // after registration.
        bridge!!.also { it.awaitRegistered() }
    }

    private fun until(what: String, check: () -> Boolean) {
        // A ten-second deadline, with the condition polled every 50 ms.
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            // This call resolves to Kotlin's check(Boolean, lazyMessage), not the lambda
            // parameter; on timeout it throws IllegalStateException naming what was awaited.
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(50)
        }
    }

    /**
     * These helpers pull the task object and the error code out of a bridge reply; each throws if
     * the field is missing.
     */
    private fun JsonObject.task() = this["task"]!!.jsonObject
    private fun JsonObject.code() = this["error"]!!.jsonObject["code"]!!.jsonPrimitive.content

    @Test
    fun submitStatusCancelAndReplay() {
        val computer = connect()
        val id = UUID.randomUUID().toString()
        val submitted = computer.request("submit", mapOf("taskId" to id, "goal" to "Say hello"))
        // The whole reply is the assertion message, so a refused submit shows its error.
        assertEquals(submitted.toString(), "true", submitted["ok"].toString())
        var status = submitted
        until("task done") {
            status = computer.request("status", mapOf("taskId" to id))
            // Polls until the run reports done; the last reply stays in status for the answer
            // check.
            status.task()["status"]!!.jsonPrimitive.content == "done"
        }
        assertEquals("You said: Say hello", status.task()["answer"]!!.jsonPrimitive.content)
        // A replayed submit answers from the task; other content under the same id is refused.
        assertEquals("done", computer.request("submit", mapOf("taskId" to id, "goal" to "Say hello")).task()["status"]!!.jsonPrimitive.content)
        assertEquals("CONFLICT", computer.request("submit", mapOf("taskId" to id, "goal" to "Other")).code())
        // A cancel of a finished task succeeds; its request key replays the stored answer.
        val cancel = computer.request("cancel", mapOf("taskId" to id, "requestKey" to "k1"))
        val replay = computer.request("cancel", mapOf("taskId" to id, "requestKey" to "k1"))
        // The envelope id differs between the two requests, so it is dropped before comparing, and
        // the rest must match exactly.
        assertEquals(cancel - "id", replay - "id")
        // Reusing k1 for a steer is refused, so a request key stays bound to the request it first
        // answered.
        assertEquals("CONFLICT", computer.request("steer", mapOf("taskId" to id, "requestKey" to "k1", "text" to "go")).code())
    }

    @Test
    fun authErrorBlocksAndSignOutStops() = runBlocking {
        val computer = connect()
        // A task that waits for the user; signing out at the end cancels it.
        val goal = """request_confirmation {"action":"order","target":"Blue Cafe","content":"1 latte","amount":"¥30","app":"com.cafe"}"""
        computer.request("submit", mapOf("taskId" to UUID.randomUUID().toString(), "goal" to goal))
        until("waiting") { app.taskState.runs.value.any { it.state.value is TaskState.WaitingInput } }
        // The bridge sends the phone an error frame with code auth.
        computer.send(buildJsonObject { put("t", "error"); put("code", "auth") })
        until("blocked") { !computer.connected() && app.kelvinAccount.state.value.error != null }
        // Blocked: no reconnect follows.
        Thread.sleep(300)
        assertEquals(1, computer.connections)
        // Signing in again changes the account revision and lifts the block.
        app.kelvinAccount.login(relay.url, "ann", relay.password, consent = true)
        computer.awaitRegistered()
        assertEquals(2, computer.connections)
        app.kelvinAccount.signOut()
        until("closed") { !computer.connected() }
        // Every run must end Cancelled, including the one that was waiting for confirmation.
        until("previous owner's task cancelled") { app.taskState.runs.value.all { it.state.value is TaskState.Cancelled } }
    }
}
