package com.pelberio.mika.remote

import android.content.Intent
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.mcp.McpClient
import com.pelberio.mika.core.mcp.McpException
import com.pelberio.mika.mcp.McpAccess
import com.pelberio.mika.mcp.McpService
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Issue 7: computer access over MCP: on, a task started and waited for with the token, off. */
@RunWith(RobolectricTestRunner::class)
class McpAccessTest {
    private val app = RuntimeEnvironment.getApplication() as MikaApp
    private val mcp = McpAccess(app, port = 0)

    @After
    fun off() = mcp.turnOff()

    private fun info(): JsonObject = Json.parseToJsonElement(mcp.infoFile.readText()).jsonObject

    @Test
    fun toolsStartAndWaitForATask() = runBlocking {
        mcp.turnOn()
        val state = mcp.state.value
        assertTrue(state.on)
        val info = info()
        assertEquals(state.token, info["token"]!!.jsonPrimitive.content)
        assertTrue(mcp.scriptFile.readText().contains("adb forward tcp:${state.port} tcp:${state.port}"))
        val client = McpClient(OkHttpClient(), info["url"]!!.jsonPrimitive.content.toHttpUrl(), state.token)
        client.initialize()
        assertTrue(client.listTools().map { it.name }.containsAll(listOf("start_task", "wait_task", "cancel_task")))
        val started = client.callTool("start_task", buildJsonObject { put("goal", "Say hello") })
        assertFalse(started.text, started.isError)
        val id = Json.parseToJsonElement(started.text).jsonObject["task_id"]!!.jsonPrimitive.content
        var status = ""
        repeat(10) {
            if (status !in setOf("done", "failed", "cancelled")) {
                val waited = client.callTool("wait_task", buildJsonObject { put("task_id", id); put("timeout_s", 5) })
                assertFalse(waited.text, waited.isError)
                status = Json.parseToJsonElement(waited.text).jsonObject["status"]!!.jsonPrimitive.content
            }
        }
        assertTrue(status, status in setOf("done", "failed"))
        // The service's argument errors come back as tool errors.
        val missing = client.callTool("get_task", buildJsonObject { put("task_id", "nope") })
        assertTrue(missing.isError && missing.text.startsWith("NOT_FOUND"))
        val badLimit = client.callTool("list_tasks", buildJsonObject { put("limit", 0) })
        assertTrue(badLimit.isError && badLimit.text.startsWith("INVALID_ARGUMENT"))
    }

    @Test
    fun wrongTokenIsRefusedAndOffRemovesTheInfo() = runBlocking {
        mcp.turnOn()
        val url = info()["url"]!!.jsonPrimitive.content
        val wrong = runCatching { McpClient(OkHttpClient(), url.toHttpUrl(), "wrong").initialize() }.exceptionOrNull()
        assertEquals(401, (wrong as McpException).status)
        val none = OkHttpClient().newCall(
            Request.Builder().url(url).post("{}".toRequestBody("application/json".toMediaType())).build(),
        ).execute()
        assertEquals(401, none.code)
        none.close()
        mcp.turnOff()
        assertFalse(mcp.infoFile.exists())
        assertFalse(mcp.state.value.on)
        assertTrue(runCatching { McpClient(OkHttpClient(), url.toHttpUrl(), "x").initialize() }.isFailure)
    }

    @Test
    fun serviceTakesTheScriptsIntents() {
        Robolectric.buildService(McpService::class.java, Intent(McpService.ACTION_ON)).create().startCommand(0, 1)
        assertTrue(app.mcp.state.value.on)
        assertTrue(app.mcp.infoFile.exists())
        Robolectric.buildService(McpService::class.java, Intent(McpService.ACTION_OFF)).create().startCommand(0, 2)
        assertFalse(app.mcp.state.value.on)
        assertFalse(app.mcp.infoFile.exists())
    }
}
