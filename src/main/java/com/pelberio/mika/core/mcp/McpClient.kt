/*
 * Talks JSON-RPC 2.0 to one MCP server so the agent can open a session, list tools and call them.
 * `initialize`, `listTools` and `callTool` all go through `request`, which numbers the message,
 * and `post`, which picks one of two transports. In streamable mode each POST carries its own
 * answer, either as plain JSON or as an event stream, and the `Mcp-Session-Id` a response hands
 * out is sent on later POSTs. In legacy mode a daemon thread reads one long GET event stream: it
 * learns the POST endpoint from it and hands each answer to the coroutine waiting in `waiting`
 * under that id. Call `initialize` first so the session id is in place, and `close` to end the
 * legacy stream.
 */
package com.pelberio.mika.core.mcp

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** A tool a remote MCP server lists. */
data class McpTool(
    val name: String,
    val description: String,
    val inputSchema: JsonObject,
    /** The server's `readOnlyHint` annotation, false when absent. */
    val readOnlyHint: Boolean = false,
)

/** What a tools/call returned: its text content joined, and whether the tool reported an error. */
data class McpToolResult(val text: String, val isError: Boolean)

/**
 * A failed MCP exchange. [status] is the HTTP status when the server answered with one; 401 with
 * [authRequired] means the server wants a sign-in.
 */
class McpException(message: String, val status: Int? = null, val authRequired: Boolean = false) : IOException(message)

/**
 * A minimal MCP client over streamable HTTP: JSON-RPC requests POSTed to [url], answered as JSON or
 * as a server-sent event stream. The session id the server hands out on initialize is sent back.
 * With [legacySse] it speaks the older HTTP+SSE transport instead: a GET event stream at [url]
 * names the endpoint to POST to, and the answers arrive on that stream.
 */
class McpClient(
    private val http: OkHttpClient,
    private val url: HttpUrl,
    private val bearer: String? = null,
    private val legacySse: Boolean = false,
) : AutoCloseable {
    /**
     * Each request takes the next number, starting at 1; notifications take none. Replies are
     * matched by the number's text form.
     */
    private val ids = AtomicLong()
    /**
     * Null until a response carries `Mcp-Session-Id`. After that it is sent on every streamable
     * POST, and a later response with the header replaces it.
     */
    private var session: String? = null
    /**
     * Stays null in streamable mode; set by the first legacy `post`.
     */
    private var stream: Call? = null
    /**
     * Completed once by the reader thread, with the endpoint URL or with the stream's failure. A
     * CompletableDeferred ignores later completions, so a second endpoint event changes nothing.
     */
    private val endpoint = CompletableDeferred<HttpUrl>()
    /**
     * Keyed by request id as text. `post` adds an entry, and the reader thread removes and
     * completes it when a message with that id arrives. If the stream fails, every entry still
     * here fails with it.
     */
    private val waiting = ConcurrentHashMap<String, CompletableDeferred<JsonObject>>()

    /** Ends the legacy event stream, if one is open. */
    override fun close() {
        // Cancelling the call makes the reader thread's blocking read fail. Its catch then fails
        // the endpoint and every pending request.
        stream?.cancel()
    }

    /** Opens the legacy event stream once and waits for the endpoint it names. */
    private suspend fun legacyEndpoint(): HttpUrl {
        // The stream is opened only by the first caller; later calls await the same `endpoint`.
        if (stream == null) {
            // A read timeout of 0 disables it, so an idle stream is not cut off. `newBuilder`
            // keeps the rest of `http`'s setup.
            val call = http.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build().newCall(
                Request.Builder().url(url).header("Accept", "text/event-stream")
                    .apply { bearer?.let { header("Authorization", "Bearer $it") } }.build(),
            )
            stream = call
            // Reading the stream blocks, so it runs on its own daemon thread, which does not keep
            // the process alive.
            thread(isDaemon = true, name = "mcp-sse") { readStream(call) }
        }
        // If the stream failed first, `await` rethrows that failure. Without an endpoint after
        // READ_MS, the wait ends in this exception instead.
        return withTimeoutOrNull(READ_MS) { endpoint.await() } ?: throw McpException("The server did not answer in time")
    }

    /**
     * Parses server-sent events: `event:` and `data:` lines build up until a blank line dispatches
     * them.
     */
    private fun readStream(call: Call) {
        try {
            call.execute().use { response ->
                if (response.code == 401 || response.code == 403) {
                    // Only a 401 sets `authRequired`; a 403 reports the status alone.
                    throw McpException("The server refused the sign-in (HTTP ${response.code})", response.code, response.code == 401)
                }
                if (!response.isSuccessful) throw McpException("The server answered HTTP ${response.code}", response.code)
                val source = response.body.source()
                // An event with no `event:` line counts as `message`; the name is reset after each
                // dispatch.
                var event = "message"
                val data = StringBuilder()
                while (true) {
                    val line = source.readUtf8Line() ?: break
                    when {
                        line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                        // Several data lines of one event are joined with no separator.
                        line.startsWith("data:") -> data.append(line.removePrefix("data:").trim())
                        // A blank line with no data collected dispatches nothing.
                        line.isEmpty() && data.isNotEmpty() -> {
                            if (event == "endpoint") endpoint.complete(url.resolve(data.toString()) ?: url)
                            else (runCatching { Json.parseToJsonElement(data.toString()) }.getOrNull() as? JsonObject)?.let { message ->
                                message["id"]?.jsonPrimitive?.contentOrNull?.let { waiting.remove(it)?.complete(message) }
                            }
                            data.clear()
                            event = "message"
                        }
                    }
                }
            }
            // A stream that simply ends is still treated as a failure, so nothing waits until its
            // timeout.
            throw McpException("The server closed its event stream")
        } catch (e: IOException) {
            // Only IOExceptions are caught here; other IO errors are wrapped so callers always see
            // an McpException.
            val failure = e as? McpException ?: McpException("Could not reach the server: ${e.message}")
            // If the endpoint was already found, this has no effect and only pending requests
            // fail.
            endpoint.completeExceptionally(failure)
            waiting.values.forEach { it.completeExceptionally(failure) }
        }
    }

    /** Opens the session; returns the server's `serverInfo` (empty when it sends none). */
    suspend fun initialize(): JsonObject {
        // Declares the protocol version and empty client capabilities.
        val result = request("initialize", buildJsonObject {
            put("protocolVersion", PROTOCOL)
            putJsonObject("capabilities") {}
            putJsonObject("clientInfo") { put("name", "Mika"); put("version", "3.2.8") }
        })
        // The initialized notification follows the initialize result; `notify` swallows its
        // failure.
        notify("notifications/initialized")
        // A missing or non-object `serverInfo` gives an empty object.
        return result["serverInfo"] as? JsonObject ?: JsonObject(emptyMap())
    }

    /** Every tool the server lists, following its pagination cursor. */
    suspend fun listTools(): List<McpTool> {
        // Pages are fetched while the server returns a string `nextCursor`. The cap is checked
        // only after a whole page, so 480 tools plus a page of 100 ends at 580.
        val tools = mutableListOf<McpTool>()
        var cursor: String? = null
        do {
            val result = request("tools/list", buildJsonObject { cursor?.let { put("cursor", it) } })
            (result["tools"] as? JsonArray).orEmpty().forEach { element ->
                val tool = element as? JsonObject ?: return@forEach
                // Entries that are not objects or have no string name are skipped. A missing
                // schema defaults to `{"type":"object"}`, and `readOnlyHint` counts only when it
                // is the boolean true.
                val name = tool.string("name") ?: return@forEach
                tools += McpTool(
                    name,
                    tool.string("description").orEmpty(),
                    tool["inputSchema"] as? JsonObject ?: buildJsonObject { put("type", "object") },
                    ((tool["annotations"] as? JsonObject)?.get("readOnlyHint") as? JsonPrimitive)?.booleanOrNull == true,
                )
            }
            cursor = result.string("nextCursor")
        } while (cursor != null && tools.size < MAX_TOOLS)
        return tools
    }

    /** Calls [name] with [arguments]. A tool-level error comes back with isError, not thrown. */
    suspend fun callTool(name: String, arguments: JsonObject): McpToolResult {
        // Transport and protocol errors throw through `request`; only the result's `isError` flag
        // reports a tool's own failure.
        val result = request("tools/call", buildJsonObject { put("name", name); put("arguments", arguments) })
        // Parts are joined by newlines, and a part with neither `text` nor `type` is skipped. When
        // nothing remains, the JSON text of `structuredContent` is used, else an empty string.
        val text = (result["content"] as? JsonArray).orEmpty().mapNotNull { part ->
            val obj = part as? JsonObject ?: return@mapNotNull null
            // Only text parts reach the model; other kinds are named so it knows they exist.
            obj.string("text") ?: obj.string("type")?.let { "[$it content]" }
        }.joinToString("\n").ifEmpty { (result["structuredContent"] as? JsonObject)?.toString().orEmpty() }
        // `isError` is true only when the server sends the boolean true.
        return McpToolResult(text, (result["isError"] as? JsonPrimitive)?.booleanOrNull == true)
    }

    /**
     * With a null id, `post` checks only the status and returns null. Any failure of the
     * notification is ignored.
     */
    private suspend fun notify(method: String) {
        runCatching { post(buildJsonObject { put("jsonrpc", "2.0"); put("method", method) }, null) }
    }

    private suspend fun request(method: String, params: JsonObject): JsonObject {
        val id = ids.incrementAndGet()
        // No reply with this id at all is an exception, and so is a reply carrying an `error`
        // object, whose code and message go into the text.
        val reply = post(buildJsonObject {
            put("jsonrpc", "2.0"); put("id", id); put("method", method); put("params", params)
        }, id) ?: throw McpException("The server sent no answer to $method")
        (reply["error"] as? JsonObject)?.let { error ->
            throw McpException("MCP error ${(error["code"] as? JsonPrimitive)?.intOrNull ?: ""}: ${error.string("message").orEmpty()}".trim())
        }
        // A reply without an object `result` is rejected even when it has no error.
        return reply["result"] as? JsonObject ?: throw McpException("The server's answer to $method has no result")
    }

    /** POSTs one JSON-RPC message; returns the response whose id is [id] (null for a notification). */
    private suspend fun post(message: JsonObject, id: Long?): JsonObject? {
        // In legacy mode every message, including the first, needs the endpoint from the event
        // stream.
        if (!legacySse) return postStreamable(message, id)
        val target = legacyEndpoint()
        // The entry is registered before the POST because the answer can arrive on the stream
        // before the POST returns.
        val reply = id?.let { CompletableDeferred<JsonObject>().also { waiting[it.toString()] = it } }
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(target)
                .apply { bearer?.let { header("Authorization", "Bearer $it") } }
                .post(message.toString().toRequestBody(JSON)).build()
            // Only the POST's status matters here; the answer itself comes over the event stream.
            http.newCall(request).execute().use {
                if (!it.isSuccessful) throw McpException("The server answered HTTP ${it.code}", it.code, it.code == 401)
            }
        }
        // Waits up to READ_MS for the reader thread to deliver the reply.
        return reply?.let { withTimeoutOrNull(READ_MS) { it.await() } ?: throw McpException("The server did not answer in time") }
    }

    private suspend fun postStreamable(message: JsonObject, id: Long?): JsonObject? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url)
            .header("Accept", "application/json, text/event-stream")
            .header("MCP-Protocol-Version", PROTOCOL)
            .apply { bearer?.let { header("Authorization", "Bearer $it") } }
            .apply { session?.let { header("Mcp-Session-Id", it) } }
            .post(message.toString().toRequestBody(JSON))
            .build()
        http.newCall(request).execute().use { response ->
            if (response.code == 401 || response.code == 403) {
                throw McpException("The server refused the sign-in (HTTP ${response.code})", response.code, authRequired = response.code == 401)
            }
            if (!response.isSuccessful) throw McpException("The server answered HTTP ${response.code}", response.code)
            // The session id is updated from every response carrying it, notifications included.
            response.header("Mcp-Session-Id")?.let { session = it }
            // For a notification the body is never read.
            if (id == null) return@withContext null
            val body = response.body.string()
            val type = response.header("Content-Type").orEmpty()
            // `string()` reads the body to its end, so an event stream is parsed only after the
            // server closes it. Events are split on blank lines, and data that is not JSON is
            // skipped.
            val messages: List<JsonElement> = if (type.startsWith("text/event-stream")) {
                // Each event's data lines form one JSON-RPC message; the matching response is kept.
                body.split(Regex("\r?\n\r?\n")).mapNotNull { event ->
                    event.lines().filter { it.startsWith("data:") }.joinToString("\n") { it.removePrefix("data:").trim() }
                        .takeIf { it.isNotEmpty() }?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() }
                }
            } else {
                // A non-stream body must be JSON, or the whole exchange fails.
                listOf(runCatching { Json.parseToJsonElement(body) }.getOrElse { throw McpException("The server's answer is not JSON") })
            }
            // Batch arrays are flattened, and the first message whose id text equals `id` wins, so
            // `"id":3` and `"id":"3"` both match 3. No match returns null, which `request` reports
            // as no answer.
            messages.flatMap { (it as? JsonArray)?.toList() ?: listOf(it) }
                .firstOrNull { (it as? JsonObject)?.get("id")?.jsonPrimitive?.contentOrNull == id.toString() }
                ?.jsonObject
        }
    }

    /**
     * Only JSON strings count; numbers, booleans and nulls give null.
     */
    private fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private companion object {
        const val PROTOCOL = "2025-06-18"
        const val MAX_TOOLS = 500
        /**
         * One minute, bounding each legacy wait for the endpoint or a reply.
         */
        const val READ_MS = 60_000L
        val JSON = "application/json".toMediaType()
    }
}
