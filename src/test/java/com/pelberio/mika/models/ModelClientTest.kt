/*
 * Exercises OpenAiCompatModel end to end against a local ModelServer over one shared OkHttpClient.
 * It covers model listing, plain replies with usage counts, tool calls and the tool-result round
 * trip, and streaming. It also checks how HTTP, connection and parse failures map onto ModelError
 * subclasses. Each call builds a fresh model through model(), so a test changes only the argument
 * it wants to break, and the server is closed after every test.
 */
package com.pelberio.mika.models

import java.net.InetAddress
import java.net.ServerSocket
import com.pelberio.mika.core.model.*
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import stubs.modelserver.ModelServer

/** The OpenAI-compatible client against the model-server stand-in, and its error paths. */
class ModelClientTest {
    private val server = ModelServer()
    private val http = OkHttpClient()

    @After fun close() = server.close()

    /**
     * The defaults come from the running server. Overriding key, name or base one at a time is how
     * the error test reaches Unauthorized, ModelNotFound and Network.
     */
    private fun model(key: String = server.apiKey, name: String = "stand-in-chat", base: String = server.baseUrl) =
        OpenAiCompatModel(base, key, name, Capabilities(), http)

    /**
     * A JSON-schema tool with one integer property x. The checks below read x back as the
     * primitive's content string, so 3 compares as "3".
     */
    private val tap = ToolSpec("tap", "Taps a point", buildJsonObject {
        put("type", "object"); putJsonObject("properties") { putJsonObject("x") { put("type", "integer") } }
    })

    @Test fun listsTextsAndToolCalls() = runBlocking {
        assertEquals(server.models, OpenAiCompatModel.listModels(server.baseUrl, server.apiKey, http).map { it.id })
        val text = model().complete("Be brief.", listOf(Message.user("hello there")))
        assertEquals("You said: hello there", text.text)
        // usage is nullable in the result type, so the !! also asserts that the server reported
        // usage for a non-streamed call.
        assertTrue(text.usage!!.input > 0)
        // Offering tap with a prompt that embeds {"x": 3} makes the reply come back as a single
        // tool call instead of text.
        val call = model().complete("", listOf(Message.user("please tap {\"x\": 3}")), listOf(tap))
        assertEquals("tap", call.toolCalls.single().name)
        assertEquals("3", call.toolCalls.single().arguments["x"]!!.jsonPrimitive.content)
        // The tool result goes back and the model answers in text.
        val after = model().complete("", listOf(
            Message.user("please tap {\"x\": 3}"), Message.assistant("", call.toolCalls),
            Message.tool(call.toolCalls.single().id, "tapped"),
        ), listOf(tap))
        // The tool message answers call.toolCalls.single().id, and the assistant turn carrying
        // those same calls sits just before it, the order OpenAI-style chat APIs expect.
        assertEquals("Tool result: tapped", after.text)
        // Streamed, the same reply arrives in pieces.
        val pieces = mutableListOf<String>()
        // The no-op callback drops the streamed text; only the tool call assembled from the stream
        // is checked.
        val streamed = model().completeStreaming("", listOf(Message.user("tap {\"x\": 9}")), listOf(tap)) {}
        assertEquals("9", streamed.toolCalls.single().arguments["x"]!!.jsonPrimitive.content)
        assertEquals("You said: hello there", model().completeStreaming("", listOf(Message.user("hello there"))) { pieces += it }.text)
        // More than one piece shows the text came through several callbacks, while the joined text
        // still equals the non-streamed reply.
        assertTrue(pieces.size > 1)
    }

    @Test fun httpErrorsMapToModelErrors() = runBlocking {
        // runCatching keeps the thrown ModelError as a value so its type and message can be
        // checked; the message carries the provider's own error text.
        val bad = runCatching { model(key = "wrong").complete("", listOf(Message.user("hi"))) }.exceptionOrNull()
        assertTrue(bad is ModelError.Unauthorized)
        assertTrue(bad!!.message!!.contains("Incorrect API key"))
        assertTrue(runCatching { model(name = "nope").complete("", listOf(Message.user("hi"))) }.exceptionOrNull() is ModelError.ModelNotFound)
        // Binding port 0 gets a free local port, and closing the socket at once leaves nothing
        // listening there. The connection is therefore refused and reported as Network.
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val down = runCatching { model(base = "http://127.0.0.1:$port/v1").complete("", listOf(Message.user("hi"))) }.exceptionOrNull()
        assertTrue(down is ModelError.Network)
    }

    @Test fun malformedReplyIsBadResponse() = runBlocking {
        // MockWebServer answers queued responses in order, one per request, so the two identical
        // calls below see first the wrong-shaped JSON and then non-JSON.
        MockWebServer().use { broken ->
            broken.enqueue(MockResponse.Builder().body("{\"choices\": \"not a list\"}").build())
            broken.enqueue(MockResponse.Builder().body("<html>oops</html>").build())
            broken.start(InetAddress.getByName("127.0.0.1"), 0)
            // broken.url("/v1") gives a /v1 base, the same shape as the refused address in the
            // error test.
            val m = model(base = broken.url("/v1").toString())
            // A body that parses as JSON but has choices as a string and a body that is not JSON
            // at all both surface as BadResponse.
            assertTrue(runCatching { m.complete("", listOf(Message.user("hi"))) }.exceptionOrNull() is ModelError.BadResponse)
            assertTrue(runCatching { m.complete("", listOf(Message.user("hi"))) }.exceptionOrNull() is ModelError.BadResponse)
        }
    }
}
