package com.pelberio.mika.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A language model the agent and the chat talk to: one request, one reply. */
interface ChatModel {
    /** The model id sent to the provider. */
    val name: String
    val capabilities: Capabilities

    /**
     * Sends [system] and [messages] with the [tools] the model may call and returns its reply.
     * Failures are thrown as [ModelError].
     */
    suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec> = emptyList()): ModelReply
}

/** A [ChatModel] that can also hand out its text while the reply is still arriving. */
interface StreamingChatModel : ChatModel {
    /** Like [complete], calling [onText] with each piece of text as it arrives. */
    suspend fun completeStreaming(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec> = emptyList(),
        onText: (String) -> Unit,
    ): ModelReply
}

/** One turn of a conversation sent to a model. */
data class Message(
    val role: Role,
    val text: String = "",
    /** Images for the model to see, as PNG or JPEG bytes encoded in base64. */
    val images: List<String> = emptyList(),
    /** The tools an assistant turn called. */
    val toolCalls: List<ToolCall> = emptyList(),
    /** For a [Role.Tool] turn: the id of the call this result answers. */
    val toolCallId: String? = null,
) {
    enum class Role { User, Assistant, Tool }

    companion object {
        fun user(text: String, images: List<String> = emptyList()) = Message(Role.User, text, images)
        fun assistant(text: String, toolCalls: List<ToolCall> = emptyList()) =
            Message(Role.Assistant, text, toolCalls = toolCalls)
        fun tool(callId: String, text: String) = Message(Role.Tool, text, toolCallId = callId)
    }
}

/** A tool the model may call: its name, what it does, and its JSON Schema parameters. */
data class ToolSpec(
    val name: String,
    val description: String,
    val parameters: JsonObject = JsonObject(emptyMap()),
)

/** One tool call in a reply. */
data class ToolCall(val id: String, val name: String, val arguments: JsonObject)

/** Tokens one request used, as the provider reported them. */
data class TokenUsage(val input: Long = 0, val output: Long = 0)

/** What the model answered: text, tool calls, or both. */
data class ModelReply(
    val text: String,
    val toolCalls: List<ToolCall> = emptyList(),
    val usage: TokenUsage? = null,
    /** The reasoning text, for providers that return it. */
    val reasoning: String? = null,
)

/** What a configured model can do. */
@Serializable
data class Capabilities(
    val vision: Boolean = false,
    val tools: Boolean = true,
    val reasoning: Boolean = false,
    /** Whether the user confirmed that the model points at screen elements correctly. */
    val groundingVerified: Boolean = false,
    val contextWindowTokens: Int? = null,
)

/** The jobs a model can be picked for on the models screen. */
enum class ModelRole { Main, Vision }

/** The wire protocol a model endpoint speaks. */
@Serializable
enum class ModelProtocol { ChatCompletions, Messages }

/** Where a listed model is reached when it differs from its provider's base URL. */
@Serializable
data class ModelEndpoint(val protocol: ModelProtocol, val baseUrl: String)

/** One model a provider lists. Null fields are facts the provider did not report. */
@Serializable
data class ListedModel(
    val id: String,
    val displayName: String = id,
    val isChatCompletionModel: Boolean = true,
    val vision: Boolean? = null,
    val contextWindowTokens: Int? = null,
    val supportsReasoning: Boolean? = null,
    val endpoint: ModelEndpoint? = null,
    val supportsTools: Boolean? = null,
    val reasoningEfforts: List<String>? = null,
) {
    /** Whether the model reasons, when the provider said. */
    val reasoning: Boolean? get() = supportsReasoning
}

/** The answer of a model listing: the models, or the error that kept them from being listed. */
data class ModelListResult(
    val models: List<ListedModel> = emptyList(),
    val error: Exception? = null,
)
