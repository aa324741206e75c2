/*
 * Exercises McpServerStore through the shared app, with RemoteMcpServer instances made by server()
 * answering as the remote side. Servers are added with config() and an optional token, checked
 * with test(), edited with update(), removed, and signed in to by OAuth. Once a server tests
 * healthy, its tools are offered under an mcp_<id>_ name, and the agent calls such a tool when a
 * task goal names it. Every server and any ModelServer opened is kept in a list and closed after
 * each test.
 */
package com.pelberio.mika.remote

import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.settings.McpServerConfig
import com.pelberio.mika.settings.McpServerStore
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.mcp.RemoteMcpServer
import stubs.modelserver.ModelServer

/** Remote MCP servers added, tested, edited, signed in to and removed; their tools called, by the agent too. */
@RunWith(RobolectricTestRunner::class)
class McpServerStoreTest {
    private val servers = mutableListOf<RemoteMcpServer>()
    private val app = RuntimeEnvironment.getApplication() as MikaApp
    /**
     * A getter, so each use reads app.mcpServers afresh.
     */
    private val store: McpServerStore get() = app.mcpServers

    /**
     * Records each server so close() shuts it down after the test.
     */
    private fun server(token: String? = null, oauth: Boolean = false) = RemoteMcpServer(token, oauth).also { servers += it }

    private fun config(url: String, name: String = "Calc", local: Boolean = true, auth: String = "token") =
        McpServerConfig(id = name.lowercase(), name = name, url = url, allowLocalHttp = local, auth = auth)

    private val closing = mutableListOf<AutoCloseable>()

    @After
    fun close() = (servers + closing).forEach { it.close() }

    @Test
    fun addedServerIsHealthyAndItsToolIsCalled() = runBlocking {
        val remote = server(token = "s3cret")
        val added = store.add(config(remote.url), "s3cret").getOrThrow()
        // test returns the health record; its error is the assertion message if ok is false.
        val health = store.test(added.id)
        assertTrue(health.error, health.ok)
        assertEquals(1, health.tools)
        val tool = store.tools().single()
        assertEquals("mcp_calc_add", tool.name)
        // required lists a then b, in the order the server's schema gives.
        assertEquals(listOf("a", "b"), tool.required)
        assertEquals("5", store.call(tool.name, buildJsonObject { put("a", 2); put("b", 3) }).text)
        // The tool's own error and an unknown tool both come back as error results.
        assertTrue(store.call(tool.name, buildJsonObject { put("a", "x") }).isError)
        assertTrue(store.call("mcp_calc_nope", buildJsonObject {}).isError)
        // Three calls were made but only two reached the server; the unknown tool was never sent
        // there.
        assertEquals(2, remote.calls.size)
        // The agent loop offers the tool to the model and runs the call it gets back.
        val model = ModelServer().also { closing += it }
        val provider = app.providers.addProvider("Stand-in", ProviderConfig.Kind.OpenAiCompat, model.baseUrl, model.apiKey)
        app.providers.pick(ModelRole.Main, provider.id, "stand-in-chat")
        // The goal names the tool and its JSON arguments, which the model returns as a tool call;
        // the answer must contain 9, the sum of 4 and 5.
        val run = TaskService.start(app, "mcp_calc_add {\"a\": 4, \"b\": 5}", "c1")
        val end = withTimeout(10_000) { run.state.first { it is TaskState.Terminal } }
        assertTrue(end.toString(), (end as TaskState.Succeeded).answer.contains("9"))
    }

    @Test
    fun aServerAddedAndSavedIsOfferedToTheVeryNextTask() = runBlocking {
        val model = ModelServer().also { closing += it }
        val provider = app.providers.addProvider("Stand-in", ProviderConfig.Kind.OpenAiCompat, model.baseUrl, model.apiKey)
        app.providers.pick(ModelRole.Main, provider.id, "stand-in-chat")
        // Test, then Save with nothing changed: the test's result stays.
        val tested = store.add(config(server().url, name = "Tested"), null).getOrThrow()
        assertTrue(store.test(tested.id).ok)
        // Saving an unchanged config keeps the stored health, checked next.
        store.update(tested).getOrThrow()
        assertEquals(true, store.health.value[tested.id]?.ok)
        // Added and saved, never tested: the task waits for its test and can call its tool.
        store.add(config(server().url), null).getOrThrow()
        val run = TaskService.start(app, "mcp_calc_add {\"a\": 4, \"b\": 5}", "c1")
        val end = withTimeout(10_000) { run.state.first { it is TaskState.Terminal } }
        assertTrue(end.toString(), (end as TaskState.Succeeded).answer.contains("9"))
    }

    @Test
    fun editKeepsTheTokenAndRemoveForgets() = runBlocking {
        val remote = server(token = "s3cret")
        val added = store.add(config(remote.url), "s3cret").getOrThrow()
        // The update passes no token, yet the test that follows still succeeds, so the stored
        // token is kept across an edit.
        store.update(added.copy(name = "Calculator", allowedTools = listOf("other"))).getOrThrow()
        assertTrue(store.test(added.id).ok)
        // The allow-list leaves no tool to offer.
        assertTrue(store.tools().isEmpty())
        // A fresh store on the same context reads the renamed config back from storage.
        assertEquals("Calculator", McpServerStore(app).servers.value.single().name)
        store.remove(added.id)
        assertTrue(store.servers.value.isEmpty())
        // Removing a server drops its health entry as well as its config.
        assertTrue(store.health.value.isEmpty())
    }

    @Test
    fun badAddressesAndUnreachableServersShowTheirErrors() = runBlocking {
        // Both the address check and the plain-HTTP check run before saving, so these adds fail
        // and leave no server behind.
        assertEquals("Enter a valid http:// or https:// address.", store.add(config("not a url"), null).exceptionOrNull()?.message)
        // Even a loopback address is refused over plain HTTP when allowLocalHttp is false.
        assertTrue(store.add(config("http://127.0.0.1:9/mcp", local = false), null).exceptionOrNull()!!.message!!.startsWith("Plain HTTP"))
        // A non-loopback host over plain HTTP fails even with allowLocalHttp true.
        assertTrue(store.add(config("http://example.com/mcp", name = "Far"), null).isFailure)
        assertTrue(store.servers.value.isEmpty())
        // Nothing listens on a port taken from a just-closed socket, so the add succeeds but its
        // test cannot connect.
        val port = ServerSocket(0).use { it.localPort }
        val gone = store.add(config("http://127.0.0.1:$port/mcp", name = "Gone"), null).getOrThrow()
        val down = store.test(gone.id)
        assertFalse(down.ok)
        assertTrue(down.error, down.error!!.startsWith("Could not reach the server"))
        val wrong = store.add(config(server(token = "right").url, name = "Wrong"), "wrong").getOrThrow()
        // A wrong token gives the same sign-in message as an OAuth server with no sign-in.
        assertEquals("The server asks you to sign in.", store.test(wrong.id).error)
        // Servers that failed their test contribute no tools.
        assertTrue(store.tools().isEmpty())
    }

    @Test
    fun oauthSignInThenClear() = runBlocking {
        val added = store.add(config(server(oauth = true).url, auth = "oauth"), null).getOrThrow()
        assertEquals("The server asks you to sign in.", store.test(added.id).error)
        // The "browser" follows the sign-in page's redirect back to the app's loopback address.
        val result = store.signIn(added.id) { url ->
            Thread { OkHttpClient().newCall(Request.Builder().url(url).build()).execute().close() }.start()
        }
        assertTrue(result.exceptionOrNull()?.message, result.isSuccess)
        assertTrue(store.test(added.id).ok)
        // clearOAuth drops the stored sign-in, so the next test is refused again.
        store.clearOAuth(added.id)
        assertEquals("The server asks you to sign in.", store.test(added.id).error)
    }
}
