package com.pelberio.mika.mcp

import com.pelberio.mika.core.remote.RemoteStatus
import com.pelberio.mika.core.remote.RemoteTask
import com.pelberio.mika.core.remote.RemoteTaskError
import com.pelberio.mika.core.remote.RemoteTaskService
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The MCP side of the phone's server for computers: answers JSON-RPC messages (initialize,
 * tools/list, tools/call) with the remote-task tools, each run through [RemoteTaskService] so its
 * argument checks and errors apply; an error comes back as a tool error the caller can read.
 */
class McpTaskTools(private val service: RemoteTaskService) {
    /** Answers one JSON-RPC message; null for a notification (no id). */
    suspend fun handle(message: JsonObject): JsonObject? {
        val id = message["id"] ?: return null
        val method = (message["method"] as? JsonPrimitive)?.content
        val params = message["params"] as? JsonObject ?: JsonObject(emptyMap())
        return when (method) {
            "initialize" -> result(id, buildJsonObject {
                put("protocolVersion", (params["protocolVersion"] as? JsonPrimitive)?.content ?: "2025-06-18")
                putJsonObject("capabilities") { putJsonObject("tools") {} }
                putJsonObject("serverInfo") { put("name", "mika-phone"); put("version", "3.2.8") }
                put("instructions", "Start tasks on the user's phone with start_task, then follow them with wait_task.")
            })
            "ping" -> result(id, JsonObject(emptyMap()))
            "tools/list" -> result(id, buildJsonObject { put("tools", JsonArray(TOOLS)) })
            "tools/call" -> result(id, call(
                (params["name"] as? JsonPrimitive)?.content.orEmpty(),
                params["arguments"] as? JsonObject ?: JsonObject(emptyMap()),
            ))
            else -> buildJsonObject {
                put("jsonrpc", "2.0"); put("id", id)
                putJsonObject("error") { put("code", -32601); put("message", "Method not found: $method") }
            }
        }
    }

    private suspend fun call(name: String, args: JsonObject): JsonObject = try {
        val value: JsonElement = when (name) {
            "start_task" -> snapshot(service.start(args.text("goal"), args.optional("conversation"), args.optional("request_id")))
            "get_task" -> snapshot(service.get(args.text("task_id")))
            "list_tasks" -> JsonArray(service.list(args.number("limit") ?: RemoteTaskService.DEFAULT_LIST).map(::snapshot))
            "wait_task" -> service.wait(args.text("task_id"), args.number("timeout_s") ?: RemoteTaskService.DEFAULT_WAIT_S).let {
                JsonObject(snapshot(it.task) + ("changed" to JsonPrimitive(it.changed)))
            }
            "answer_task" -> JsonPrimitive(service.answer(args.text("task_id"), args.text("text"), args.optional("question_id")))
            "steer_task" -> service.steer(args.text("task_id"), args.text("text")).let {
                buildJsonObject { put("task_id", it.taskId); put("message_id", it.messageId) }
            }
            "resume_task" -> JsonPrimitive(service.resume(args.text("task_id")))
            "cancel_task" -> service.cancel(args.text("task_id")).let {
                buildJsonObject { put("task_id", it.id); put("cancelled", it.accepted); it.status?.let { s -> put("status", s) } }
            }
            else -> throw RemoteTaskError.General(RemoteTaskError.Code.INVALID_ARGUMENT, "Unknown tool $name")
        }
        content(value.toString(), false)
    } catch (e: RemoteTaskError) {
        content("${e.code}: ${e.message}", true)
    }

    private fun snapshot(task: RemoteTask): JsonObject = buildJsonObject {
        put("task_id", task.id)
        put("status", RemoteStatus.of(task.state))
        put("conversation", task.conversation)
        put("goal", task.goal)
        RemoteStatus.describe(task).forEach { (key, value) -> put(key, value) }
        if (task.steers.isNotEmpty()) putJsonArray("steers") {
            task.steers.forEach { add(buildJsonObject { put("message_id", it.messageId); put("state", it.state) }) }
        }
    }

    private fun content(text: String, error: Boolean) = buildJsonObject {
        putJsonArray("content") { add(buildJsonObject { put("type", "text"); put("text", text) }) }
        put("isError", error)
    }

    private fun result(id: JsonElement, value: JsonObject) = buildJsonObject {
        put("jsonrpc", "2.0"); put("id", id); put("result", value)
    }

    // A missing or non-string argument reads as empty, which the service refuses with its own message.
    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
    private fun JsonObject.optional(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun JsonObject.number(key: String): Int? {
        val value = this[key] ?: return null
        return (value as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
            ?: throw RemoteTaskError.General(RemoteTaskError.Code.INVALID_ARGUMENT, "$key must be an integer")
    }

    private companion object {
        fun tool(name: String, description: String, vararg props: Triple<String, String, String>, required: List<String>) =
            buildJsonObject {
                put("name", name)
                put("description", description)
                putJsonObject("inputSchema") {
                    put("type", "object")
                    putJsonObject("properties") {
                        props.forEach { (key, type, text) -> putJsonObject(key) { put("type", type); put("description", text) } }
                    }
                    put("required", buildJsonArray { required.forEach { add(it) } })
                }
            }

        val TASK = Triple("task_id", "string", "The task id start_task returned.")
        val TOOLS = listOf(
            tool(
                "start_task", "Start a task on the phone: Mika operates the phone's apps to reach the goal.",
                Triple("goal", "string", "What to do, in plain words."),
                Triple("conversation", "string", "Continue the conversation of an earlier task (its conversation value)."),
                Triple("request_id", "string", "A lowercase UUID that makes retries safe: the same id never starts a second task."),
                required = listOf("goal"),
            ),
            tool("get_task", "The task's current status and result.", TASK, required = listOf("task_id")),
            tool("list_tasks", "The most recent tasks, newest first.", Triple("limit", "integer", "1 to 50, default 10."), required = emptyList()),
            tool(
                "wait_task", "Wait until the task's status changes or it finishes (up to timeout_s seconds).",
                TASK, Triple("timeout_s", "integer", "1 to 50, default 30."), required = listOf("task_id"),
            ),
            tool(
                "answer_task", "Answer the question a task is waiting on.",
                TASK, Triple("text", "string", "The answer."), Triple("question_id", "string", "The questionId the task showed."),
                required = listOf("task_id", "text"),
            ),
            tool("steer_task", "Send a running task an extra instruction.", TASK, Triple("text", "string", "The instruction."), required = listOf("task_id", "text")),
            tool("resume_task", "Resume a paused task.", TASK, required = listOf("task_id")),
            tool("cancel_task", "Cancel a task.", TASK, required = listOf("task_id")),
        )
    }
}
