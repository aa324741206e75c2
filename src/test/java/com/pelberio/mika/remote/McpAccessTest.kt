/*
 * Drives McpService through intents. ACTION_ON starts the MCP server, writes an info file holding
 * its URL and token, and writes a script containing the adb forward command; ACTION_OFF stops the
 * server and deletes the info file. Between the two, an McpClient checks that the token is
 * enforced, lists the tools, runs a task through start_task and wait_task, and checks how argument
 * and state errors come back.
 */
package com.pelberio.mika.remote

import android.content.Intent
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.mcp.McpClient
import com.pelberio.mika.core.mcp.McpException
import com.pelberio.mika.mcp.McpService
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Computer access over MCP, turned on and off by the script's intents, used with its token. */
@RunWith(RobolectricTestRunner::class)
class McpAccessTest {
    private val app = RuntimeEnvironment.getApplication() as MikaApp

    /**
     * Each intent builds a fresh service controller and runs create and startCommand; results are
     * read from app.mcp.
     */
    private fun intent(action: String) =
        Robolectric.buildService(McpService::class.java, Intent(action)).create().startCommand(0, 1)

    @Test
    fun computerStartsAndWaitsForATask() = runBlocking {
        intent(McpService.ACTION_ON)
        val info = Json.parseToJsonElement(app.mcp.infoFile.readText()).jsonObject
        val url = info["url"]!!.jsonPrimitive.content.toHttpUrl()
        val port = app.mcp.state.value.port
        // The same port is used on both sides of the adb forward, so the computer reaches the
        // phone's port unchanged.
        assertTrue(app.mcp.scriptFile.readText().contains("adb forward tcp:$port tcp:$port"))
        val refused = runCatching { McpClient(OkHttpClient(), url, "wrong").initialize() }.exceptionOrNull()
        // A wrong token fails at initialize, with HTTP status 401 carried on McpException.
        assertEquals(401, (refused as McpException).status)
        val client = McpClient(OkHttpClient(), url, info["token"]!!.jsonPrimitive.content)
        client.initialize()
        assertEquals(8, client.listTools().size)
        // Returns the error text for a tool error and otherwise the status field of the JSON
        // result, so one string serves every check below.
        suspend fun call(tool: String, args: JsonObject) = client.callTool(tool, args).let {
            if (it.isError) it.text else Json.parseToJsonElement(it.text).jsonObject["status"]!!.jsonPrimitive.content
        }
        val started = client.callTool("start_task", buildJsonObject { put("goal", "Say hello") })
        val id = Json.parseToJsonElement(started.text).jsonObject["task_id"]!!.jsonPrimitive.content
        var status = "starting"
        // At most five waits of up to five seconds each; calls stop once the status is failed or
        // done.
        repeat(5) { if (status != "failed" && status != "done") status = call("wait_task", buildJsonObject { put("task_id", id); put("timeout_s", 5) }) }
        // Either end is accepted, since the check is that the task ends, not that it succeeds.
        assertTrue(status, status == "failed" || status == "done")
        // RemoteTaskService's argument errors come back as tool errors.
        assertTrue(call("start_task", buildJsonObject { put("goal", " ") }).startsWith("INVALID_ARGUMENT"))
        assertTrue(call("start_task", buildJsonObject { put("goal", "x"); put("conversation", "abc") }).startsWith("INVALID_ARGUMENT"))
        // timeout_s 99 is rejected, while 5 was accepted above.
        assertTrue(call("wait_task", buildJsonObject { put("task_id", id); put("timeout_s", 99) }).startsWith("INVALID_ARGUMENT"))
        assertTrue(call("get_task", buildJsonObject { put("task_id", "nope") }).startsWith("NOT_FOUND"))
        // The task has already ended, so answering it is a conflict.
        assertTrue(call("answer_task", buildJsonObject { put("task_id", id); put("text", "yes") }).startsWith("CONFLICT"))
        intent(McpService.ACTION_OFF)
        assertFalse(app.mcp.state.value.on)
        assertFalse(app.mcp.infoFile.exists())
        // After ACTION_OFF the same client can no longer initialize.
        assertTrue(runCatching { client.initialize() }.isFailure)
    }
}
