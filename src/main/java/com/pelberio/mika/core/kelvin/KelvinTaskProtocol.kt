/*
 * Turns one phone agent request into one JSON response envelope: a task snapshot, a chat view or
 * an error. handle only reads the request id, then process checks type, device and method and
 * routes to newConversation, submit or taskOperation. Each of those consults the ledger before
 * touching the local provider or the remote service. A per-request RequestState records what was
 * reserved or applied, and handle reads it to decide whether an error carries outcomeUnknown and
 * whether the failure is stored under a reserved request key. Keyed operations run in order: look
 * up a prior entry, check the selection, reserve, apply, then finish.
 */
package com.pelberio.mika.core.kelvin

import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.remote.RemoteStatus
import com.pelberio.mika.core.remote.RemoteTask
import com.pelberio.mika.core.remote.RemoteTaskError
import com.pelberio.mika.core.remote.RemoteTaskService
import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Phone task and chat request handler. It deduplicates request keys, checks task ownership, reports outcome
 * ambiguity for started mutations, and wraps failures in an error envelope.
 */
class KelvinTaskProtocol(
    private val service: RemoteTaskService,
    private val ledger: KelvinTaskLedger,
    private val local: KelvinLocalTasks? = null,
) {
    /**
     * Never throws for a bad request, because every exception from process, down to plain
     * Exception, becomes an ok=false envelope. A request without a string id gets an error
     * envelope at once, and nothing is stored.
     */
    fun handle(owner: String, device: String, request: JsonObject, ready: Boolean = true): JsonObject {
        val id = request.string("id") ?: return error("", device, "INVALID_ARGUMENT", "Missing request id")
        val state = RequestState()
        // The success path returns from inside the try, so only error envelopes reach the
        // finishOperation step below; successful keyed calls store their own response inside
        // process.
        val response = try {
            return process(owner, device, request, id, ready, state)
        } catch (failure: ProtocolFailure) {
            // A ProtocolFailure keeps its own unknown flag, which is widened when a submission was
            // reserved or an operation already took effect.
            error(id, device, failure.code, failure.message.orEmpty(), failure.unknown || state.started || state.applied)
        } catch (failure: RemoteTaskError.NoSuchTask) {
            // Caught before the general RemoteTaskError branch, so a vanished task always reports
            // GONE with outcomeUnknown set.
            error(
                id,
                device,
                "GONE",
                "Task receipt is no longer available; this taskId cannot be executed again",
                unknown = true,
            )
        } catch (failure: RemoteTaskError) {
            // The service's code name becomes the error code, and a GONE code also counts as an
            // unknown outcome.
            error(
                id,
                device,
                failure.code.name,
                failure.message.orEmpty(),
                unknown = state.started || state.applied || failure.code == RemoteTaskError.Code.GONE,
            )
        } catch (failure: IllegalArgumentException) {
            // Validation errors thrown by process map here; they are marked unknown only if thrown
            // after work started.
            error(id, device, "INVALID_ARGUMENT", failure.message.orEmpty(), unknown = state.started || state.applied)
        } catch (failure: Exception) {
            // Unlike the branches above, a reserved request key alone makes the outcome unknown
            // here, since the operation may have been applied between reservation and the throw.
            error(
                id,
                device,
                "UNAVAILABLE",
                "Phone task request could not complete; inspect its status before retrying",
                unknown = state.started || state.operationKey != null,
            )
        }
        // A reserved request key keeps the failure so a replay returns it instead of running again.
        state.operationKey?.let { runCatching { ledger.finishOperation(it, response.toString()) } }
        return response
    }

    /**
     * Checks run in a fixed order: type, target device, id format, then method. view,
     * new_conversation and current act on the phone's current chat and need no taskId, while every
     * other method must carry a canonical taskId.
     */
    private fun process(
        owner: String,
        deviceId: String,
        request: JsonObject,
        id: String,
        providerReady: Boolean,
        state: RequestState,
    ): JsonObject {
        if (request.string("t") != "phone.agent.request") throw IllegalArgumentException("Invalid request type")
        if (request.string("deviceId") != deviceId) throw IllegalArgumentException("Wrong target device")
        // The id must be 1 to 128 letters, digits, underscores, dots, colons or hyphens; handle
        // already took the id, so a rejected id is still echoed in the error.
        if (!id.matches(Regex("[A-Za-z0-9_.:-]{1,128}"))) throw IllegalArgumentException("Invalid request id")
        val method = request.string("method")
        val expectedSelection = request.string("expectedSelection")
        // Any other method falls through to the taskId checks, so an unknown method without a
        // taskId reports Missing taskId rather than Unknown method.
        when (method) {
            "view" -> return viewResponse(id, deviceId, owner, local?.view(owner) ?: fail("UNAVAILABLE", "Phone conversation is unavailable", false))
            "new_conversation" -> return newConversation(owner, deviceId, id, request, expectedSelection, state)
            "current" -> {
                val task = local?.current(owner) ?: fail("NO_TASK", "No current phone task", false)
                return taskResponse(id, deviceId, task, owner)
            }
        }
        val taskId = request.string("taskId") ?: throw IllegalArgumentException("Missing taskId")
        // Only the lowercase hyphenated form that UUID.toString produces passes: an uppercase UUID
        // parses but compares unequal, and unparseable text makes runCatching yield false.
        if (!runCatching { UUID.fromString(taskId).toString() == taskId }.getOrDefault(false)) {
            throw IllegalArgumentException("taskId must be a canonical UUID")
        }
        return when (method) {
            "submit" -> submit(owner, deviceId, id, request, taskId, expectedSelection, providerReady, state)
            "answer", "steer", "status", "resume", "cancel" ->
                taskOperation(owner, deviceId, id, method, taskId, request, expectedSelection, state)
            else -> throw IllegalArgumentException("Unknown method")
        }
    }

    /**
     * Opens a new phone conversation at most once per owner and requestKey. A repeat with the same
     * selection returns the stored response, while a reservation with no stored response reports
     * OUTCOME_UNKNOWN instead of opening another conversation.
     */
    private fun newConversation(
        owner: String,
        deviceId: String,
        id: String,
        request: JsonObject,
        expectedSelection: String?,
        state: RequestState,
    ): JsonObject {
        // The key must be non-blank and at most 300 characters; it is what makes retries return
        // the first result.
        val requestKey = request.string("requestKey")
            ?.takeIf { it.isNotBlank() && it.length <= 300 }
            ?: throw IllegalArgumentException("Missing stable requestKey")
        if (expectedSelection.isNullOrBlank()) throw IllegalArgumentException("Missing expectedSelection")
        // The NUL separator keeps owners apart: owner ab with key c hashes ab NUL c, while owner a
        // with key bc hashes a NUL bc, so they get different ledger entries.
        val key = digest(owner + "\u0000" + requestKey)
        val fingerprint = digest("new_conversation\u0000" + expectedSelection)
        ledger.operation(key)?.let { prior ->
            if (prior.fingerprint != fingerprint) fail("CONFLICT", "This requestKey was already used with different content", false)
            val cached = prior.response
                ?: fail("OUTCOME_UNKNOWN", "Earlier request may have executed; inspect the phone instead of replaying it", true)
            // The stored envelope is returned as is, including an earlier failure stored by
            // handle; only its id is replaced with the replaying request's id.
            return JsonObject(Json.parseToJsonElement(cached).jsonObject + ("id" to JsonPrimitive(id)))
        }
        // The selection is checked before reserving, so a stale selection fails without using up
        // the requestKey.
        ensureSelection(expectedSelection, local)
        // From here on, the key is reserved and recorded in state, so handle stores any later
        // failure under it and a replay gets that failure back.
        ledger.reserveOperation(key, fingerprint)
        state.operationKey = key
        val provider = local ?: fail("UNAVAILABLE", "Phone conversation is unavailable", false)
        // A refusal is a plain CONFLICT, but it is stored under the reserved key, so retrying with
        // the same requestKey returns the same CONFLICT.
        if (!provider.newConversation(owner)) fail("CONFLICT", "Phone cannot open a new conversation right now", false)
        // applied is set only once the phone accepted, so a failure reading the view afterwards is
        // reported as an unknown outcome.
        state.applied = true
        val view = provider.view(owner)
            ?: fail("OUTCOME_UNKNOWN", "New conversation may have opened; inspect the phone", true)
        return viewResponse(id, deviceId, owner, view).also { ledger.finishOperation(key, it.toString()) }
    }

    /**
     * Starts the task named by the caller's taskId, or returns the existing task when the ledger
     * already holds that taskId. A replay must come from the same owner with the same goal and
     * conversation, and it skips the selection and readiness checks.
     */
    private fun submit(
        owner: String,
        deviceId: String,
        id: String,
        request: JsonObject,
        taskId: String,
        expectedSelection: String?,
        providerReady: Boolean,
        state: RequestState,
    ): JsonObject {
        val goal = request.string("goal")?.trim().orEmpty()
        // The goal is trimmed before the length check and the fingerprint, so surrounding
        // whitespace neither counts toward RemoteTaskService.MAX_GOAL nor changes the fingerprint.
        if (goal.isEmpty() || goal.length > RemoteTaskService.MAX_GOAL) throw IllegalArgumentException("goal must contain 1–4000 characters")
        val conversation = request.string("conversation")
        // A conversation passes if the service recognises its form or the local provider owns it
        // for this owner; ownership is checked again before a new task starts.
        if (conversation != null && !RemoteTaskService.isConversation(conversation) && local?.ownsConversation(owner, conversation) != true) {
            throw IllegalArgumentException("Invalid conversation")
        }
        // Example: goal hi with no conversation and goal hi with conversation c give different
        // fingerprints, so reusing the taskId for the second request is a CONFLICT.
        val fingerprint = digest(goal + "\u0000" + conversation.orEmpty())
        val existing = ledger.task(taskId)?.let {
            owned(it, owner)
            if (it.fingerprint != fingerprint) fail("CONFLICT", "This taskId was already used with different content", false)
            getExisting(owner, taskId)
        } ?: run {
            ensureSelection(expectedSelection, local)
            if (expectedSelection != null) {
                val view = local?.view(owner) ?: fail("UNAVAILABLE", "Phone conversation is unavailable", false)
                if (view.state == "unavailable") fail("UNAVAILABLE", "The selected conversation cannot be shared with this account", false)
                // An empty chat allows only a request without a conversation, and an open chat
                // allows only its own conversation, so a null conversation against an open chat is
                // rejected too; other states pass.
                val stillAllowed = when {
                    view.state == "empty" && conversation != null -> false
                    view.state == "open" && conversation != view.conversation -> false
                    else -> true
                }
                if (!stillAllowed) fail("SELECTION_CHANGED", "The phone changed conversation; refresh before sending again", false)
            }
            // Readiness is checked only for new submissions, so replays of existing taskIds still
            // succeed while models load.
            if (!providerReady) fail("UNAVAILABLE", "Phone account models are still loading. Open the phone app and retry when ready.", false)
            if (conversation != null && !ledger.ownsConversation(owner, conversation) && local?.ownsConversation(owner, conversation) != true) {
                fail("NOT_FOUND", "Conversation does not belong to this account", false)
            }
            // Reserving claims the taskId for this owner and fingerprint. started is set right
            // after, so any failure from here on, including from the start call, is reported with
            // outcomeUnknown.
            ledger.reserve(taskId, owner, fingerprint)
            state.started = true
            // A selection-bound request uses the selected-conversation start, and a conversation
            // the service does not recognise uses the trusted start; otherwise the plain start
            // runs. The started task's conversation is then recorded against the taskId.
            when {
                expectedSelection != null -> service.startSelectedConversation(goal, conversation, taskId, expectedSelection)
                conversation != null && !RemoteTaskService.isConversation(conversation) -> service.startTrustedConversation(goal, conversation, taskId)
                else -> service.start(goal, conversation, taskId)
            }.also { ledger.conversation(taskId, it.conversation) }
        }
        return taskResponse(id, deviceId, existing, owner)
    }

    /**
     * Runs answer, steer, resume and cancel once per owner and requestKey, and runs status with no
     * key. When the local provider does not return the task, the ledger claim must exist and name
     * this owner.
     */
    private fun taskOperation(
        owner: String,
        deviceId: String,
        id: String,
        method: String,
        taskId: String,
        request: JsonObject,
        expectedSelection: String?,
        state: RequestState,
    ): JsonObject {
        val localTask = local?.get(owner, taskId)
        if (localTask == null) owned(ledger.task(taskId), owner)
        // status skips keys, text checks and the ledger, so it can be repeated freely and stores
        // no response.
        if (method != "status") {
            val requestKey = request.string("requestKey")
                ?.takeIf { it.isNotBlank() && it.length <= 300 }
                ?: throw IllegalArgumentException("Missing stable requestKey")
            val text = request.string("text").orEmpty().trim()
            if (method == "answer" && (text.isEmpty() || text.length > RemoteTaskService.MAX_ANSWER)) throw IllegalArgumentException("text must contain 1–2000 characters")
            if (method == "steer" && (text.isEmpty() || text.length > RemoteTaskService.MAX_STEER)) throw IllegalArgumentException("text must contain 1–4000 characters")
            val questionId = request.string("expectedQuestionId")
            if (method == "answer" && (questionId.isNullOrBlank() || questionId.length > 128)) throw IllegalArgumentException("Missing expectedQuestionId")
            val key = digest(owner + "\u0000" + requestKey)
            // The fingerprint binds method, taskId, text and question id, so reusing a requestKey
            // on another task or with other text returns CONFLICT.
            val fingerprint = digest(method + "\u0000" + taskId + "\u0000" + text + "\u0000" + questionId.orEmpty())
            ledger.operation(key)?.let { prior ->
                if (prior.fingerprint != fingerprint) fail("CONFLICT", "This requestKey was already used with different content", false)
                val cached = prior.response ?: fail("OUTCOME_UNKNOWN", "Earlier request may have executed; inspect current status instead of replaying it", true)
                return JsonObject(Json.parseToJsonElement(cached).jsonObject + ("id" to JsonPrimitive(id)))
            }
            ensureSelection(expectedSelection, local)
            if (expectedSelection != null) {
                val view = local?.view(owner) ?: fail("UNAVAILABLE", "Phone conversation is unavailable", false)
                // With a selection, the phone must show an open chat on this task's conversation;
                // the task is read locally first and from the service otherwise.
                if (view.state != "open" || view.conversation != (localTask ?: getExisting(owner, taskId)).conversation) {
                    fail("SELECTION_CHANGED", "The phone changed conversation; refresh before sending again", false)
                }
            }
            // Reserved only after every check above, so a rejected request leaves the requestKey
            // free for a corrected retry.
            ledger.reserveOperation(key, fingerprint)
            state.operationKey = key
            // Local tasks go to the provider, whose false result becomes CONFLICT; other tasks go
            // to the service.
            when (method) {
                "answer" -> if (localTask != null) {
                    if (local?.answer(owner, taskId, text, checkNotNull(questionId)) != true) fail("CONFLICT", "Question changed; check the task status", false)
                } else {
                    service.answer(taskId, text, checkNotNull(questionId))
                }
                "steer" -> if (localTask != null) {
                    if (local?.steer(owner, taskId, text) != true) fail("CONFLICT", "Task changed; inspect status before sending again", false)
                } else {
                    service.steer(taskId, text)
                }
                "resume" -> if (localTask != null) {
                    if (local?.resume(owner, taskId) != true) fail("CONFLICT", "Task cannot be resumed remotely", false)
                } else {
                    service.resume(taskId)
                }
                "cancel" -> {
                    // A refused cancel still succeeds when the task has already finished,
                    // returning ok with the final snapshot; only a refused cancel of an unfinished
                    // task is a CONFLICT.
                    val accepted = if (localTask != null) local?.cancel(owner, taskId) == true else service.cancel(taskId).accepted
                    if (!accepted && !RemoteStatus.finished(RemoteStatus.of(getExisting(owner, taskId).state))) {
                        fail("CONFLICT", "Cancellation was not accepted; inspect the current task status", false)
                    }
                }
            }
            state.applied = true
        }
        // The response comes from a fresh read taken after the change and is stored under the key,
        // so a replay returns this exact snapshot.
        return taskResponse(id, deviceId, getExisting(owner, taskId), owner).also { response ->
            state.operationKey?.let { ledger.finishOperation(it, response.toString()) }
        }
    }

    /**
     * A null token skips the check; otherwise it must equal the provider's current token, and with
     * no provider any token fails.
     */
    private fun ensureSelection(expected: String?, local: KelvinLocalTasks?) {
        if (expected != null && expected != local?.selectionToken()) fail("SELECTION_CHANGED", "The phone changed conversation; refresh before sending again", false)
    }

    /**
     * Asks the remote service to cancel every taskId the ledger lists for owner, ignoring each
     * failure so one task cannot stop the rest.
     */
    fun cancelOwner(owner: String) {
        ledger.taskIds(owner).forEach { runCatching { service.cancel(it) } }
    }

    private fun taskResponse(id: String, deviceId: String, task: RemoteTask, owner: String) =
        buildJsonObject {
            put("t", "phone.agent.response")
            put("id", id)
            put("deviceId", deviceId)
            put("ok", true)
            put("task", task.snapshot(owner))
        }

    /**
     * conversation, a message's taskId and the task snapshot are left out when absent rather than
     * written as null.
     */
    private fun viewResponse(id: String, deviceId: String, owner: String, view: KelvinChatView) =
        buildJsonObject {
            put("t", "phone.agent.response")
            put("id", id)
            put("deviceId", deviceId)
            put("ok", true)
            put("view", buildJsonObject {
                put("state", view.state)
                put("selectionToken", view.selectionToken)
                view.conversation?.let { put("conversation", it) }
                put("historyTruncated", view.historyTruncated)
                put("messages", JsonArray(view.messages.map {
                    buildJsonObject {
                        put("id", it.id)
                        put("role", it.role)
                        put("text", it.text)
                        it.taskId?.let { id -> put("taskId", id) }
                    }
                }))
                view.task?.let { put("task", it.snapshot(owner)) }
            })
        }

    /**
     * A missing claim and another owner's claim give the same NOT_FOUND, so the two cases look
     * identical to the caller.
     */
    private fun owned(claim: KelvinTaskLedger.Claim?, owner: String) {
        if (claim == null || claim.owner != owner) fail("NOT_FOUND", "Task does not belong to this account", false)
    }

    /**
     * The local provider's copy wins; a task the service no longer knows becomes GONE with
     * outcomeUnknown.
     */
    private fun getExisting(owner: String, id: String): RemoteTask {
        local?.get(owner, id)?.let { return it }
        return try { service.get(id) } catch (failure: RemoteTaskError.NoSuchTask) {
            fail("GONE", "Task receipt is no longer available; this taskId cannot be executed again", true)
        }
    }

    /**
     * Copies only the listed keys from RemoteStatus.describe and bounds sizes: goal to 4000
     * characters, local events to the last 50 with text cut to 1000, string fields to 40000 for
     * answer, 128 for questionId and 8000 otherwise.
     */
    private fun RemoteTask.snapshot(owner: String): JsonObject {
        val status = RemoteStatus.describe(this)
        return buildJsonObject {
            put("taskId", id)
            put("status", RemoteStatus.of(state))
            put("conversation", conversation)
            put("goal", goal.take(4000))
            val isLocal = local?.get(owner, id) != null
            // controllable is always true, while steerable holds only while the task is Running;
            // events appear only for tasks the local provider holds.
            put("controllable", true)
            put("steerable", state is TaskState.Running)
            if (isLocal) put("events", JsonArray(local?.events(owner, id).orEmpty().takeLast(50).map { event ->
                buildJsonObject { put("seq", event.seq); put("kind", event.kind); put("text", event.text.take(1000)) }
            }))
            for (key in listOf("step", "progress", "question", "questionId", "options", "answer", "reason", "verified", "answerable", "resumable")) {
                val value = status[key] ?: continue
                // Non-string values pass through unchanged, except an options array, which keeps
                // up to 30 entries of at most 2000 characters each.
                put(key, (value as? JsonPrimitive)?.takeIf { it.isString }?.let { primitive ->
                    val limit = if (key == "answer") 40000 else if (key == "questionId") 128 else 8000
                    JsonPrimitive(primitive.content.take(limit))
                } ?: if (key == "options" && value is JsonArray) JsonArray(value.take(30).map {
                    JsonPrimitive(it.jsonPrimitive.content.take(2000))
                }) else value)
            }
        }
    }

    /**
     * outcomeUnknown is written only when true, so clients see it absent rather than false; the
     * message is cut to 2000 characters.
     */
    private fun error(id: String, deviceId: String, code: String, message: String, unknown: Boolean = false) =
        buildJsonObject {
            put("t", "phone.agent.response")
            put("id", id)
            put("deviceId", deviceId)
            put("ok", false)
            put("error", buildJsonObject { put("code", code); put("message", message.take(2000)) })
            if (unknown) put("outcomeUnknown", true)
        }

    /**
     * Returns Nothing, so it can end an elvis chain; handle turns the exception into an error
     * envelope.
     */
    private fun fail(code: String, message: String, unknown: Boolean): Nothing = throw ProtocolFailure(code, message, unknown)

    // started: a task submission was reserved; applied: a keyed operation took effect; operationKey: reserved request key.
    private class RequestState { var started = false; var applied = false; var operationKey: String? = null }
    /**
     * Carries the protocol error code and unknown flag from fail to handle.
     */
    private class ProtocolFailure(val code: String, message: String, val unknown: Boolean) : Exception(message)

    /**
     * Only JSON strings count: a number, boolean, null or object under the key reads as missing,
     * so an id of 5 gets Missing request id.
     */
    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    companion object {
        /**
         * Lowercase hex SHA-256 of the string's UTF-8 bytes, 64 characters long, so the ledger
         * receives hashes rather than raw request keys and content.
         */
        fun digest(value: String): String = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
