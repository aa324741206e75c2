// STAND-IN: replaces a language-model server that speaks the OpenAI-compatible API (GET
// /v1/models, POST /v1/chat/completions with tools, plain or streamed). It answers from its
// input: when the last message is the user's and names one of the offered tools followed by JSON
// arguments, it returns that tool call; otherwise a text reply built from the last message. It
// checks one API key. Tests and the start runner start it; the user types its base URL.
package stubs.modelserver

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest

/**
 * An OpenAI-compatible server on 127.0.0.1 with an ephemeral port, accepting [apiKey] and
 * serving [models]. [baseUrl] is what the user types as the provider's base URL.
 */
class ModelServer(
    val apiKey: String = "sk-stand-in",
    val models: List<String> = listOf("stand-in-chat", "stand-in-vision", "stand-in-transcribe"),
) : AutoCloseable {
    private val server = MockWebServer()

    /** The chat request bodies received, oldest first. */
    val chats = CopyOnWriteArrayList<JsonObject>()

    /** How long a chat reply is held before it is sent, as a slow model would. */
    @Volatile var replyDelayMs = 0L

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val baseUrl: String get() = server.url("/v1").toString().trimEnd('/')

    override fun close() = server.close()

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.headers["Authorization"] != "Bearer $apiKey") {
            return ChatAnswers.error(401, "Incorrect API key provided")
        }
        return when (request.url.encodedPath) {
            "/v1/models" -> ChatAnswers.json(200, buildJsonObject {
                put("object", "list")
                putJsonArray("data") { models.forEach { addJsonObject { put("id", it); put("object", "model"); put("owned_by", "stand-in") } } }
            })
            "/v1/chat/completions" -> {
                val body = runCatching { Json.parseToJsonElement(request.body?.utf8().orEmpty()) as JsonObject }.getOrNull()
                    ?: return ChatAnswers.error(400, "Request body is not a JSON object")
                val model = (body["model"] as? JsonPrimitive)?.contentOrNull
                if (model !in models) return ChatAnswers.error(404, "The model `$model` does not exist")
                chats += body
                ChatAnswers.completion(body).newBuilder().headersDelay(replyDelayMs, TimeUnit.MILLISECONDS).build()
            }
            else -> ChatAnswers.error(404, "Unknown path ${request.url.encodedPath}")
        }
    }
}

/** Builds chat-completion answers from a request body; the Kelvin relay stand-in uses it too. */
object ChatAnswers {
    /** A reply: a text, or a call of [tool] with [args]. */
    data class Reply(val text: String, val tool: String? = null, val args: JsonObject? = null)

    /** The reply to [body]. */
    fun reply(body: JsonObject): Reply {
        val messages = (body["messages"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        val last = messages.lastOrNull() ?: return Reply("(no messages)")
        val role = (last["role"] as? JsonPrimitive)?.contentOrNull
        val text = text(last)
        if (role == "tool") return Reply("Tool result: $text")
        val tools = (body["tools"] as? JsonArray).orEmpty().mapNotNull {
            ((it as? JsonObject)?.get("function") as? JsonObject)?.get("name")?.let { n -> (n as? JsonPrimitive)?.contentOrNull }
        }
        for (tool in tools.sortedByDescending { it.length }) {
            val at = text.indexOf(tool)
            if (at < 0) continue
            val rest = text.substring(at + tool.length).trimStart()
            if (!rest.startsWith("{")) continue
            val args = runCatching { Json.parseToJsonElement(rest.substring(0, rest.lastIndexOf('}') + 1)) as JsonObject }.getOrNull()
                ?: continue
            return Reply("", tool, args)
        }
        val images = (last["content"] as? JsonArray)?.count { (it as? JsonObject)?.get("type")?.let { t -> (t as JsonPrimitive).content } == "image_url" } ?: 0
        return Reply("You said: $text" + if (images > 0) " (with $images image${if (images > 1) "s" else ""})" else "")
    }

    /** The answer to [body] as a plain JSON completion or, when it asks to stream, as SSE. */
    fun completion(body: JsonObject): MockResponse {
        val (text, tool, args) = reply(body)
        val model = (body["model"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val promptTokens = body["messages"].toString().length / 4
        val completionTokens = if (tool != null) args.toString().length / 4 + 1 else text.split(' ').size
        val usage = buildJsonObject { put("prompt_tokens", promptTokens); put("completion_tokens", completionTokens) }
        val call = tool?.let {
            buildJsonObject {
                put("id", "call_${it}_${body.toString().length}"); put("type", "function")
                putJsonObject("function") { put("name", it); put("arguments", args.toString()) }
            }
        }
        if ((body["stream"] as? JsonPrimitive)?.contentOrNull == "true") {
            val events = buildList {
                if (call != null) add(chunk(model, buildJsonObject { putJsonArray("tool_calls") { add(buildJsonObject { put("index", 0); call.forEach { (k, v) -> put(k, v) } }) } }))
                else text.chunked(8).forEach { add(chunk(model, buildJsonObject { put("content", it) })) }
                add(buildJsonObject { put("model", model); putJsonArray("choices") {}; put("usage", usage) })
            }
            val sse = events.joinToString("") { "data: $it\n\n" } + "data: [DONE]\n\n"
            return MockResponse.Builder().code(200).setHeader("Content-Type", "text/event-stream").body(sse).build()
        }
        return json(200, buildJsonObject {
            put("id", "chatcmpl-stand-in"); put("object", "chat.completion"); put("model", model)
            putJsonArray("choices") {
                addJsonObject {
                    put("index", 0)
                    putJsonObject("message") {
                        put("role", "assistant")
                        if (call != null) { put("content", null as String?); putJsonArray("tool_calls") { add(call) } }
                        else put("content", text)
                    }
                    put("finish_reason", if (call != null) "tool_calls" else "stop")
                }
            }
            put("usage", usage)
        })
    }

    private fun chunk(model: String, delta: JsonObject) = buildJsonObject {
        put("model", model)
        putJsonArray("choices") { addJsonObject { put("index", 0); put("delta", delta) } }
    }

    /** The text of a message whose content is a string or a list of parts. */
    private fun text(message: JsonObject): String = when (val content = message["content"]) {
        is JsonPrimitive -> content.contentOrNull.orEmpty()
        is JsonArray -> content.mapNotNull { ((it as? JsonObject)?.get("text") as? JsonPrimitive)?.contentOrNull }.joinToString(" ")
        else -> ""
    }

    fun json(code: Int, body: JsonObject): MockResponse =
        MockResponse.Builder().code(code).setHeader("Content-Type", "application/json").body(body.toString()).build()

    fun error(code: Int, message: String): MockResponse =
        json(code, buildJsonObject { putJsonObject("error") { put("message", message); put("type", "stand_in_error") } })
}
