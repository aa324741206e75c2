/*
 * Sends chat requests in the OpenAI chat-completions JSON shape. The body and wire methods turn
 * the system prompt, the conversation and the tools into one request, and ModelHttp.call sends it.
 * The reply is read either whole by parseReply or chunk by chunk from the server-sent event stream
 * in completeStreaming. Both paths give a ModelReply with text, tool calls and usage; only the
 * whole reply also carries reasoning_content. No state is kept between calls, and the companion
 * builds the bearer-auth headers and lists the provider's models.
 */
package com.pelberio.mika.core.model

import com.pelberio.mika.core.model.ModelHttp.arr
import com.pelberio.mika.core.model.ModelHttp.long
import com.pelberio.mika.core.model.ModelHttp.obj
import com.pelberio.mika.core.model.ModelHttp.str
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient

/**
 * A client for the OpenAI-compatible API (`/chat/completions`, `/models`) most providers speak.
 * [baseUrl] is the API root including its version, e.g. `https://api.openai.com/v1`.
 */
class OpenAiCompatModel(
    private val baseUrl: String,
    private val apiKey: String,
    private val model: String,
    override val capabilities: Capabilities,
    private val http: OkHttpClient,
    private val extraHeaders: Map<String, String> = emptyMap(),
    /** Sent as `reasoning_effort` for a reasoning model unless it is "none". */
    private val reasoningEffort: String = "none",
) : StreamingChatModel {
    /**
     * The model id is both the name and the "model" field of each request.
     */
    override val name: String get() = model

    /**
     * The body is parsed as JSON and handed to parseReply.
     */
    override suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>): ModelReply =
        ModelHttp.call(http, ModelHttp.post(url("/chat/completions"), body(system, messages, tools, false), headers(apiKey, extraHeaders)), model) {
            parseReply(ModelHttp.parseObject(it.body.string()))
        }

    /**
     * Each SSE data payload is one chunk. Text pieces go to onText as they arrive and also build
     * the final text, while tool calls are assembled across chunks and returned only at the end.
     */
    override suspend fun completeStreaming(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
        onText: (String) -> Unit,
    ): ModelReply = ModelHttp.call(http, ModelHttp.post(url("/chat/completions"), body(system, messages, tools, true), headers(apiKey, extraHeaders)), model) { response ->
        val text = StringBuilder()
        // Tool calls arrive in pieces keyed by their index: id, name, then argument fragments.
        val calls = sortedMapOf<Int, Array<String>>()
        // Stays null when no chunk carries usage.
        var usage: TokenUsage? = null
        ModelHttp.sse(response) { _, data ->
            if (data == "[DONE]") return@sse
            val chunk = ModelHttp.parseObject(data)
            // Usage is read before the delta check, so a chunk with usage but no choices still
            // counts; a later usage object replaces an earlier one.
            chunk.obj("usage")?.let { usage = tokenUsage(it) }
            // Only the first choice is read; a chunk without a delta contributes nothing more.
            val delta = chunk.arr("choices")?.firstOrNull()?.let { it as? JsonObject }?.obj("delta") ?: return@sse
            // Empty content pieces are neither appended nor forwarded.
            delta.str("content")?.takeIf { it.isNotEmpty() }?.let { text.append(it); onText(it) }
            delta.arr("tool_calls")?.forEach { element ->
                val call = element as? JsonObject ?: return@forEach
                // A fragment without an index goes to a new slot keyed by the current count of
                // calls.
                val index = (call["index"] as? JsonPrimitive)?.intOrNull ?: calls.size
                // A chunk with index 0, id "a", name "search" and empty arguments, followed by a
                // chunk with index 0 and arguments {"q":1}, yields one call to search with
                // {"q":1}.
                val slot = calls.getOrPut(index) { arrayOf("", "", "") }
                // The id is replaced whenever a chunk carries one, while name and argument pieces
                // are appended.
                call.str("id")?.let { slot[0] = it }
                call.obj("function")?.let { f ->
                    f.str("name")?.let { slot[1] += it }
                    f.str("arguments")?.let { slot[2] += it }
                }
            }
        }
        // Calls come out in index order and an empty id becomes call_i by position. Argument text
        // that is not a JSON object fails as BadResponse through ModelHttp.arguments.
        ModelReply(
            text.toString(),
            calls.values.mapIndexed { i, (id, name, args) ->
                ToolCall(id.ifEmpty { "call_$i" }, name, ModelHttp.arguments(JsonPrimitive(args)))
            },
            usage,
        )
    }

    private fun url(path: String) = baseUrl.trimEnd('/') + path

    private fun body(system: String, messages: List<Message>, tools: List<ToolSpec>, stream: Boolean) = buildJsonObject {
        put("model", model)
        putJsonArray("messages") {
            // The system prompt becomes a leading system message and is left out when empty.
            if (system.isNotEmpty()) addJsonObject { put("role", "system"); put("content", system) }
            messages.forEach { add(wire(it)) }
        }
        if (tools.isNotEmpty()) putJsonArray("tools") {
            tools.forEach { tool ->
                addJsonObject {
                    put("type", "function")
                    putJsonObject("function") {
                        put("name", tool.name); put("description", tool.description)
                        put("parameters", tool.parameters)
                    }
                }
            }
        }
        // reasoning_effort is sent only when the model is marked as reasoning and the effort is
        // not "none"; the value is passed on as given.
        if (capabilities.reasoning && reasoningEffort != "none") put("reasoning_effort", reasoningEffort)
        if (stream) {
            put("stream", true)
            // include_usage asks for token counts inside the stream, which the usage read above
            // picks up.
            putJsonObject("stream_options") { put("include_usage", true) }
        }
    }

    private fun wire(message: Message): JsonObject = buildJsonObject {
        when (message.role) {
            Message.Role.User -> {
                put("role", "user")
                // A user turn without images sends plain string content. With images, it sends an
                // array with the text part first, even when empty, and each image as a data URL
                // such as data:image/png;base64,...
                if (message.images.isEmpty()) put("content", message.text)
                else putJsonArray("content") {
                    addJsonObject { put("type", "text"); put("text", message.text) }
                    message.images.forEach { image ->
                        addJsonObject {
                            put("type", "image_url")
                            putJsonObject("image_url") { put("url", "data:${ModelHttp.imageType(image)};base64,$image") }
                        }
                    }
                }
            }
            Message.Role.Assistant -> {
                put("role", "assistant")
                // An assistant turn that only calls tools sends null content; otherwise its text,
                // even when empty, is sent as a string.
                put("content", if (message.text.isEmpty() && message.toolCalls.isNotEmpty()) JsonNull else JsonPrimitive(message.text))
                if (message.toolCalls.isNotEmpty()) putJsonArray("tool_calls") {
                    message.toolCalls.forEach { call ->
                        addJsonObject {
                            put("id", call.id); put("type", "function")
                            // The arguments object is sent re-serialized as a JSON string.
                            putJsonObject("function") { put("name", call.name); put("arguments", call.arguments.toString()) }
                        }
                    }
                }
            }
            Message.Role.Tool -> {
                // A missing toolCallId is sent as an empty tool_call_id.
                put("role", "tool"); put("tool_call_id", message.toolCallId.orEmpty()); put("content", message.text)
            }
        }
    }

    private fun parseReply(body: JsonObject): ModelReply {
        // A body without choices, or whose first choice has no message object, fails as
        // BadResponse with the body's first 200 characters.
        val message = body.arr("choices")?.firstOrNull()?.let { it as? JsonObject }?.obj("message")
            ?: throw ModelError.BadResponse(body.toString().take(200))
        // An absent tool_calls array gives no calls. Each entry must be an object with a function
        // and a name, or the reply fails; a missing id becomes call_i.
        val calls = message.arr("tool_calls").orEmpty().mapIndexed { i, element ->
            val call = element as? JsonObject ?: throw ModelError.BadResponse("tool_calls")
            val function = call.obj("function") ?: throw ModelError.BadResponse("tool_calls")
            ToolCall(
                call.str("id") ?: "call_$i",
                function.str("name") ?: throw ModelError.BadResponse("tool name"),
                ModelHttp.arguments(function["arguments"]),
            )
        }
        // Null or missing content becomes empty text, and reasoning_content is passed on only when
        // the provider sends it.
        return ModelReply(
            message.str("content").orEmpty(),
            calls,
            body.obj("usage")?.let(::tokenUsage),
            message.str("reasoning_content"),
        )
    }

    /**
     * Prompt and completion counts map to input and output, each 0 when missing.
     */
    private fun tokenUsage(usage: JsonObject) =
        TokenUsage(usage.long("prompt_tokens") ?: 0, usage.long("completion_tokens") ?: 0)

    companion object {
        private fun headers(apiKey: String, extra: Map<String, String>) = buildMap {
            // The Authorization header is left out when the key is empty; extra headers come last
            // and replace one with the same name.
            if (apiKey.isNotEmpty()) put("Authorization", "Bearer $apiKey")
            putAll(extra)
        }

        /** Lists the models at `GET {baseUrl}/models`; failures are thrown as [ModelError]. */
        suspend fun listModels(
            baseUrl: String,
            apiKey: String,
            http: OkHttpClient,
            extraHeaders: Map<String, String> = emptyMap(),
        ): List<ListedModel> =
            ModelHttp.call(http, ModelHttp.get(baseUrl.trimEnd('/') + "/models", headers(apiKey, extraHeaders)), "") { response ->
                val body = ModelHttp.parseObject(response.body.string())
                // A body without a data array fails as BadResponse; rows that are not objects or
                // that have a blank id are skipped.
                val rows = body.arr("data") ?: throw ModelError.BadResponse("no model list")
                rows.mapNotNull { row ->
                    val o = row as? JsonObject ?: return@mapNotNull null
                    val id = o.str("id")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    // The name falls back to the id, and context_length is kept only when it is an
                    // integer. Other facts keep their defaults, so vision, tools and reasoning
                    // stay unreported.
                    ListedModel(
                        id = id,
                        displayName = o.str("name")?.takeIf { it.isNotBlank() } ?: id,
                        contextWindowTokens = (o["context_length"] as? JsonPrimitive)?.intOrNull,
                    )
                }
            }
    }
}
