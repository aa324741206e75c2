/*
 * Talks to a Messages-style endpoint. Each call builds one JSON body with request and wire, sends
 * it through ModelHttp.call, and reads the reply either whole in complete or as a server-sent
 * event stream in completeStreaming. Both paths turn text blocks into the reply text, turn
 * tool_use blocks into ToolCall values and report token counts as TokenUsage. No state is kept
 * between calls; the streaming path holds its partial text and tool fragments in locals for one
 * response. The companion builds the headers every request carries and lists the provider's
 * models.
 */
package com.pelberio.mika.core.model

import com.pelberio.mika.core.model.ModelHttp.arr
import com.pelberio.mika.core.model.ModelHttp.long
import com.pelberio.mika.core.model.ModelHttp.obj
import com.pelberio.mika.core.model.ModelHttp.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient

/**
 * A client for Anthropic's Messages API (`/v1/messages`, `/v1/models`). [baseUrl] is the host
 * root without the version, e.g. `https://api.anthropic.com`.
 */
class AnthropicModel(
    private val baseUrl: String,
    private val apiKey: String,
    private val model: String,
    override val capabilities: Capabilities,
    private val http: OkHttpClient,
    private val extraHeaders: Map<String, String> = emptyMap(),
    /** "none", "low", "medium" or "high"; picks the thinking budget of a reasoning model. */
    private val reasoningEffort: String = "none",
    /** The thinking types the model accepts, best first; empty means "enabled". */
    private val thinkingByCapability: List<String> = emptyList(),
) : StreamingChatModel {
    /**
     * The configured model id serves as the name and is sent as "model" in every request.
     */
    override val name: String get() = model

    override suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>): ModelReply =
        ModelHttp.call(http, request(system, messages, tools, false), model) { response ->
            val body = ModelHttp.parseObject(response.body.string())
            // A reply without a content array fails as BadResponse, carrying the first 200
            // characters of the body.
            val content = body.arr("content") ?: throw ModelError.BadResponse(body.toString().take(200))
            val text = StringBuilder()
            val calls = mutableListOf<ToolCall>()
            // Blocks are read in order and block types other than text and tool_use are skipped;
            // several text blocks are joined with no separator.
            content.forEach { element ->
                val block = element as? JsonObject ?: throw ModelError.BadResponse("content")
                // A tool_use block without an id gets one from its position among the calls so
                // far, so a third call with no id becomes "call_2"; a missing name fails the whole
                // reply.
                when (block.str("type")) {
                    "text" -> text.append(block.str("text").orEmpty())
                    "tool_use" -> calls += ToolCall(
                        block.str("id") ?: "call_${calls.size}",
                        block.str("name") ?: throw ModelError.BadResponse("tool name"),
                        ModelHttp.arguments(block["input"]),
                    )
                }
            }
            // Usage is null when the body has no usage object, and a missing count inside it reads
            // as 0.
            ModelReply(text.toString(), calls, body.obj("usage")?.let(::tokenUsage))
        }

    override suspend fun completeStreaming(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
        onText: (String) -> Unit,
    ): ModelReply = ModelHttp.call(http, request(system, messages, tools, true), model) { response ->
        val text = StringBuilder()
        // Tool-use blocks by content index: id, name, and the input JSON in fragments.
        val calls = sortedMapOf<Int, Array<String>>()
        // Input tokens come from message_start and output tokens from message_delta, so each stays
        // 0 if the stream never sends it.
        var input = 0L
        var output = 0L
        ModelHttp.sse(response) { _, data ->
            val event = ModelHttp.parseObject(data)
            // The content index ties a block's deltas to its start event; an event without one
            // counts as index 0.
            val index = event.long("index")?.toInt() ?: 0
            when (event.str("type")) {
                "message_start" -> event.obj("message")?.obj("usage")?.let { input = it.long("input_tokens") ?: 0 }
                "content_block_start" -> event.obj("content_block")?.takeIf { it.str("type") == "tool_use" }?.let {
                    // Only tool_use blocks get a slot (id, name, input so far), so partial_json
                    // for an index with no slot is dropped.
                    calls[index] = arrayOf(it.str("id").orEmpty(), it.str("name").orEmpty(), "")
                }
                "content_block_delta" -> event.obj("delta")?.let { delta ->
                    delta.str("text")?.let { text.append(it); onText(it) }
                    // Tool input arrives as JSON text fragments, for example {"q": and then "x"},
                    // which are joined and parsed only after the stream ends.
                    delta.str("partial_json")?.let { calls[index]?.let { slot -> slot[2] += it } }
                }
                "message_delta" -> event.obj("usage")?.let { output = it.long("output_tokens") ?: output }
                "error" -> throw ModelError.BadResponse(event.obj("error")?.str("message").orEmpty())
            }
        }
        // The sorted map yields calls in content-block order. An empty id becomes call_i, with i
        // the call's position among the tool calls rather than its content index. An empty joined
        // input parses to an empty object.
        ModelReply(
            text.toString(),
            calls.values.mapIndexed { i, (id, name, args) ->
                ToolCall(id.ifEmpty { "call_$i" }, name, ModelHttp.arguments(kotlinx.serialization.json.JsonPrimitive(args)))
            },
            TokenUsage(input, output),
        )
    }

    private fun request(system: String, messages: List<Message>, tools: List<ToolSpec>, stream: Boolean) =
        ModelHttp.post(baseUrl.trimEnd('/') + "/v1/messages", buildJsonObject {
            put("model", model)
            put("max_tokens", 8192)
            // An empty system prompt is left out instead of being sent as an empty string.
            if (system.isNotEmpty()) put("system", system)
            put("messages", wire(messages))
            if (tools.isNotEmpty()) putJsonArray("tools") {
                tools.forEach { tool ->
                    addJsonObject {
                        put("name", tool.name); put("description", tool.description)
                        put("input_schema", tool.parameters)
                    }
                }
            }
            // The thinking object is sent only for a model marked as reasoning. Effort "medium"
            // with an empty thinkingByCapability gives {"type":"enabled","budget_tokens":2048}.
            // Effort "none", or any unknown effort, gives budget 0 and {"type":"disabled"}. A
            // first thinking type other than "enabled" is sent without budget_tokens.
            if (capabilities.reasoning) {
                val budget = when (reasoningEffort) { "high" -> 4096; "medium" -> 2048; "low" -> 1024; else -> 0 }
                val type = thinkingByCapability.firstOrNull() ?: "enabled"
                putJsonObject("thinking") {
                    if (budget == 0) put("type", "disabled")
                    else { put("type", type); if (type == "enabled") put("budget_tokens", budget) }
                }
            }
            if (stream) put("stream", true)
        }, headers(apiKey, extraHeaders))

    /** Tool results travel as user turns; consecutive ones are merged into one turn. */
    private fun wire(messages: List<Message>): JsonArray = buildJsonArray {
        // Consecutive tool results are buffered here and emitted as one user turn once a non-tool
        // message or the end of the list is reached. For example, an assistant turn with two
        // calls, tool a, tool b and then a user turn become three turns: assistant, a user turn
        // with two tool_result blocks, and user.
        var pendingResults = mutableListOf<JsonObject>()
        fun flush() {
            if (pendingResults.isEmpty()) return
            // The buffered list goes into the turn and a new list is started for later results
            // instead of reusing the one handed over.
            val blocks = pendingResults
            addJsonObject { put("role", "user"); put("content", JsonArray(blocks)) }
            pendingResults = mutableListOf()
        }
        messages.forEach { message ->
            if (message.role == Message.Role.Tool) {
                pendingResults += buildJsonObject {
                    put("type", "tool_result"); put("tool_use_id", message.toolCallId.orEmpty()); put("content", message.text)
                }
                return@forEach
            }
            // Flushing before every non-tool message keeps each batch of results ahead of the turn
            // that follows it.
            flush()
            addJsonObject {
                // Tool messages returned above, so only User maps to "user" and every role that
                // reaches here is otherwise sent as "assistant".
                put("role", if (message.role == Message.Role.User) "user" else "assistant")
                putJsonArray("content") {
                    // Within a turn, images come first, then the text block when the text is not
                    // empty, then the tool_use blocks.
                    message.images.forEach { image ->
                        addJsonObject {
                            put("type", "image")
                            putJsonObject("source") {
                                put("type", "base64"); put("media_type", ModelHttp.imageType(image)); put("data", image)
                            }
                        }
                    }
                    if (message.text.isNotEmpty()) addJsonObject { put("type", "text"); put("text", message.text) }
                    message.toolCalls.forEach { call ->
                        addJsonObject { put("type", "tool_use"); put("id", call.id); put("name", call.name); put("input", call.arguments) }
                    }
                }
            }
        }
        // Results at the end of the list, with no message after them, are emitted by this last
        // flush.
        flush()
    }

    private fun tokenUsage(usage: JsonObject) =
        TokenUsage(usage.long("input_tokens") ?: 0, usage.long("output_tokens") ?: 0)

    companion object {
        // Extra headers are put last, so one with the same name replaces x-api-key or
        // anthropic-version.
        private fun headers(apiKey: String, extra: Map<String, String>) = buildMap {
            put("x-api-key", apiKey)
            put("anthropic-version", "2023-06-01")
            putAll(extra)
        }

        /** Lists the models at `GET {baseUrl}/v1/models`; failures are thrown as [ModelError]. */
        suspend fun listModels(
            baseUrl: String,
            apiKey: String,
            http: OkHttpClient,
            extraHeaders: Map<String, String> = emptyMap(),
        ): List<ListedModel> =
            ModelHttp.call(http, ModelHttp.get(baseUrl.trimEnd('/') + "/v1/models", headers(apiKey, extraHeaders)), "") { response ->
                val rows = ModelHttp.parseObject(response.body.string()).arr("data")
                    ?: throw ModelError.BadResponse("no model list")
                // Rows that are not objects or that have a blank id are skipped, and display_name
                // falls back to the id. Every listed model is marked as supporting vision and
                // tools, while its context window and reasoning stay unreported.
                rows.mapNotNull { row ->
                    val o = row as? JsonObject ?: return@mapNotNull null
                    val id = o.str("id")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    ListedModel(id, o.str("display_name") ?: id, vision = true, supportsTools = true)
                }
            }
    }
}
