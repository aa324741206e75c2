package com.pelberio.mika.core.tool

import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.core.knowledge.SkillStore
import com.pelberio.mika.core.risk.IrrevAction
import com.pelberio.mika.core.uistate.UiContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A tool the agent loop offers the model. */
interface AgentTool {
    val verb: Verb
    /** Short label shown in step lists. */
    val label: String
    val risk: Risk
    val concurrency: Concurrency get() = Concurrency.Serial
    /** The definition sent to the model. */
    val def: ToolDef

    /** The definition for this run; tools that describe the current screens override it. */
    fun def(ctx: ToolContext): ToolDef = def

    /** Whether the tool is offered in this run. */
    fun available(ctx: ToolContext): Boolean = true

    /** Runs one call. A bad argument throws [ArgError]; the loop reports it to the model. */
    suspend fun execute(a: Args, ctx: ToolContext): ToolExecution
}

/** Which tool a call is, for labels and records. */
enum class Verb { SkillRead, RequestConfirmation, Mcp }

/** What a tool can do to the user's world: the built-in tools only read; an MCP tool may write. */
enum class Risk { Read, Write }

/** Whether calls may run beside other calls of the same reply. */
enum class Concurrency { Serial, ParallelSafe }

/** A tool's name, description, argument schemas by name, and required argument names. */
data class ToolDef(
    val name: String,
    val description: String,
    val props: Map<String, JsonObject>,
    val required: List<String>,
) {
    /** The JSON schema of the arguments. */
    fun schema(): JsonObject = buildJsonObject {
        put("type", "object")
        put("properties", JsonObject(props))
        put("required", JsonArray(required.map(::JsonPrimitive)))
    }
}

/** A string argument described by [description], limited to [enum] when given. */
fun str(description: String, enum: List<String>? = null): JsonObject = buildJsonObject {
    put("type", "string")
    put("description", description)
    enum?.let { put("enum", JsonArray(it.map(::JsonPrimitive))) }
}

/** A bad argument: [field] and what is wrong with it. */
class ArgError(val field: String, message: String) : Exception("$field: $message")

/** A call's arguments as the model sent them. */
class Args(val json: JsonObject) {
    /** The string [name], null when absent; longer than [max] characters is an [ArgError]. */
    fun str(name: String, max: Int = DEFAULT_MAX): String? {
        val value = json[name] ?: return null
        val text = (value as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: if (value is JsonPrimitive) value.content else throw ArgError(name, "must be a string")
        if (text.length > max) throw ArgError(name, "at most $max characters")
        return text
    }

    private companion object {
        const val DEFAULT_MAX = 2_000
    }
}

/** Settings a run gives its tools. [skills] is null when no skill store is on. */
data class ToolConfig(val skills: SkillStore? = null)

/** What one run gives its tools. */
class ToolContext(
    val config: ToolConfig = ToolConfig(),
    /** The screens the run works on. */
    val ui: UiContext = UiContext(),
) {
    /** A payment the model asked to confirm, refused and kept for the takeover. */
    @Volatile var refusedPay: ConfirmationRequest? = null
}

/** What a tool call returns: [result] goes back to the model; [outcome] is for the run. */
data class ToolExecution(val result: JsonObject, val outcome: Outcome? = null)

/** Something a tool asks the run itself to do. */
sealed interface Outcome {
    /** Ask the user to approve [request]; [screenApp] is the app on screen when asked. */
    data class Confirm(val request: ConfirmationRequest, val screenApp: String?) : Outcome
}

/** The action names request_confirmation accepts. */
val CONFIRM_ACTIONS: List<String> = IrrevAction.entries.map { it.name }

/** Told to the model when it asks to confirm a payment. */
const val HINT_PAYMENT_TAKEOVER =
    "No payment was made. Payments are never confirmed through this tool: stop here and ask the user to take over and pay on the phone themselves."

/** A field shown in a confirmation, trimmed and cut to 200 characters. */
fun capField(text: String): String = text.trim().take(200)

/** `{"ok": true, ...}` with what [block] adds. */
fun okObj(block: JsonObjectBuilder.() -> Unit = {}): JsonObject = buildJsonObject {
    put("ok", true)
    block()
}

/** A failed call: [error] code and [message] for the model. */
fun fail(error: String, message: String): ToolExecution = ToolExecution(buildJsonObject {
    put("ok", false)
    put("error", error)
    put("message", message)
})
