/*
 * Checks and normalises remote task requests, then hands the actual work to a RemoteTasks
 * implementation and turns its refusals or false and null results into RemoteTaskError exceptions.
 * Most operations first resolve the task through get, so an unknown id fails with NoSuchTask
 * before any state check runs. Answer, steer, resume and cancel compare the task's current status
 * before acting and rely on the RemoteTasks call to report whether the change still applied. Wait
 * polls the same RemoteTasks instance on a coroutine delay until the status moves or the timeout
 * runs out.
 */
package com.pelberio.mika.core.remote

import com.pelberio.mika.core.agent.TaskState
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * Validates remote task requests (argument shapes, length caps, the wait cap), runs the wait poll
 * and mints MCP conversation ids. The work itself is done through [RemoteTasks].
 */
class RemoteTaskService(private val tasks: RemoteTasks, private val pollMs: Long = 250L) {
    init {
        // A zero poll step would let wait loop without delaying or advancing elapsed, so it could
        // never reach its timeout.
        require(pollMs > 0)
    }

    fun start(goal: String, conversation: String? = null, requestId: String? = null): RemoteTask {
        val text = required(goal, "goal", MAX_GOAL)
        // A blank or whitespace-only conversation counts as none and is passed on as null.
        val useConversation = conversation?.trim()?.takeIf(String::isNotEmpty)
        if (useConversation != null && !isConversation(useConversation)) {
            throw RemoteTaskError.BadConversation()
        }
        // isUuid accepts only the exact form UUID.toString produces, so an uppercase or
        // unhyphenated id is rejected.
        if (requestId != null && !isUuid(requestId)) invalid("request_id must be a canonical lowercase UUID")
        return when (val outcome = tasks.start(text, useConversation, requestId)) {
            is StartOutcome.Started -> outcome.task
            is StartOutcome.Refused -> throw RemoteTaskError.General(RemoteTaskError.Code.UNAVAILABLE, outcome.message)
        }
    }

    /** Starts a task in a conversation; the conversation and request ids must both be canonical UUIDs. */
    fun startTrustedConversation(goal: String, conversation: String, requestId: String): RemoteTask {
        val text = required(goal, "goal", MAX_GOAL)
        if (!isUuid(conversation) || !isUuid(requestId)) invalid("Invalid conversation or task id")
        return when (val outcome = tasks.start(text, conversation, requestId)) {
            is StartOutcome.Started -> outcome.task
            is StartOutcome.Refused -> throw RemoteTaskError.General(
                RemoteTaskError.Code.UNAVAILABLE, outcome.message)
        }
    }

    /** Starts a selected conversation; a given conversation must be a UUID or an MCP conversation id. */
    fun startSelectedConversation(goal: String, conversation: String?, requestId: String, selection: String): RemoteTask {
        val text = required(goal, "goal", MAX_GOAL)
        // A null conversation is allowed, and a given one may be a plain UUID or an mcp- id; the
        // request id must always be a UUID.
        if ((conversation != null && !isUuid(conversation) && !isConversation(conversation)) || !isUuid(requestId)) {
            invalid("Invalid conversation or task id")
        }
        return when (val outcome = tasks.startSelected(text, conversation, requestId, selection)) {
            is StartOutcome.Started -> outcome.task
            is StartOutcome.Refused -> throw RemoteTaskError.General(
                RemoteTaskError.Code.UNAVAILABLE, outcome.message)
        }
    }

    fun get(id: String): RemoteTask {
        val taskId = id.trim()
        if (taskId.isEmpty()) invalid("task_id is required and must be a string")
        // The id is trimmed before lookup, and the trimmed form is what NoSuchTask carries.
        return tasks.get(taskId) ?: throw RemoteTaskError.NoSuchTask(taskId)
    }

    fun list(limit: Int = DEFAULT_LIST): List<RemoteTask> {
        if (limit !in 1..MAX_LIST) invalid("limit must be between 1 and $MAX_LIST")
        return tasks.list(limit)
    }

    suspend fun wait(id: String, timeoutS: Int = DEFAULT_WAIT_S): RemoteWait {
        // The task lookup runs before the timeout check, so an unknown id is reported ahead of a
        // bad timeout_s.
        val initial = get(id)
        if (timeoutS !in 1..MAX_WAIT_S) invalid("timeout_s must be between 1 and $MAX_WAIT_S")
        // Waiting stops on any move away from this starting status, not only when the task
        // finishes.
        val baseline = RemoteStatus.of(initial.state)
        var elapsed = 0L
        var current = initial
        while (true) {
            val status = RemoteStatus.of(current.state)
            // If the task is already finished, it returns at once with changed false.
            if (RemoteStatus.finished(status) || status != baseline) break
            if (elapsed >= timeoutS * 1000L) break
            // Clamps the last sleep to the time left; with pollMs 300 and timeoutS 1, the sleeps
            // are 300, 300, 300 and 100, ending at exactly 1000 ms.
            val step = minOf(pollMs, timeoutS * 1000L - elapsed)
            delay(step)
            elapsed += step
            // If the task vanishes mid-wait, the last snapshot seen is returned.
            current = tasks.get(initial.id) ?: break
        }
        return RemoteWait(current, RemoteStatus.of(current.state) != baseline)
    }

    fun answer(id: String, text: String): String = answer(id, text, null)

    fun answer(id: String, text: String, expectedQuestionId: String?): String {
        // The question id is checked before the task is fetched, so a malformed one fails even for
        // an unknown task.
        if (
            expectedQuestionId != null &&
            (expectedQuestionId.isBlank() || expectedQuestionId.length > 128)
        ) invalid("Invalid expectedQuestionId")
        val task = get(id)
        val answer = required(text, "text", MAX_ANSWER)
        // Only a task in waiting_for_answer gets past this check; waiting_on_phone gets NeedsPhone
        // and every other status gets a conflict.
        when (RemoteStatus.of(task.state)) {
            "waiting_on_phone" -> throw RemoteTaskError.NeedsPhone()
            // A reply meant for a question that is no longer open is refused.
            "waiting_for_answer" ->
                if (expectedQuestionId != null && task.questionId != expectedQuestionId) {
                    throw RemoteTaskError.QuestionClosed()
                }
            else -> conflict("Task ${task.id} is not waiting for an answer (status ${RemoteStatus.of(task.state)}).")
        }
        // The three-argument RemoteTasks.answer returns false by default, so an implementation
        // that does not override it refuses every answer that names a question id.
        if (expectedQuestionId == null) {
            if (!tasks.answer(task.id, answer)) {
                throw RemoteTaskError.QuestionClosed()
            }
        } else {
            if (!tasks.answer(task.id, answer, expectedQuestionId)) throw RemoteTaskError.QuestionClosed()
        }
        return task.id
    }

    fun steer(id: String, text: String): RemoteSteerReceipt {
        val task = get(id)
        val instruction = required(text, "text", MAX_STEER)
        val status = RemoteStatus.of(task.state)
        if (status == "waiting_on_phone") throw RemoteTaskError.NeedsPhone()
        // Steering only reaches a task in running; it never starts or resumes one.
        if (status != "running") {
            conflict("Task ${task.id} is not running (status $status). Answer an open question or wait for it to run; steering does not start or resume a task.")
        }

        val messageId = tasks.steer(task.id, instruction)
            ?: conflict("The task no longer accepts instructions; check its status. No new task was started.")
        return RemoteSteerReceipt(task.id, messageId)
    }

    fun resume(id: String): String {
        val task = get(id)
        val held = task.state as? TaskState.Held
        // A hold that needs the phone is reported as NeedsPhone before the general resumable
        // checks turn it into a conflict.
        if (held?.reason?.needsYou == true) throw RemoteTaskError.NeedsPhone()
        // Resume needs a Held state whose reason is resumable and not queued, and the task itself
        // must also be resumable.
        if (held == null || !held.reason.resumable || held.reason.queued || !task.resumable) {
            conflict("This task cannot be resumed remotely; check its current status.")
        }
        if (!tasks.resume(task.id)) conflict("The pause has changed or already resumed; check its current status.")
        return task.id
    }

    /**
     * Cancels [id]. Already-finished tasks are not errors: the result says nothing was cancelled
     * and carries the task's status.
     */
    fun cancel(id: String): RemoteCancellation {
        val task = get(id)
        val status = RemoteStatus.of(task.state)
        // A finished task is not sent to tasks.cancel; its status is returned with cancelled set
        // to false.
        return if (RemoteStatus.finished(status)) {
            RemoteCancellation(task.id, false, status)
        } else {
            RemoteCancellation(task.id, tasks.cancel(task.id))
        }
    }

    /**
     * Length is measured after trimming, in UTF-16 chars, and the trimmed text is what callers
     * pass on.
     */
    private fun required(value: String, name: String, max: Int): String {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) invalid("$name is required and must be a non-empty string")
        if (trimmed.length > max) invalid("$name is too long (at most $max characters)")
        return trimmed
    }

    private fun invalid(message: String): Nothing =
        throw RemoteTaskError.General(RemoteTaskError.Code.INVALID_ARGUMENT, message)

    private fun conflict(message: String): Nothing =
        throw RemoteTaskError.General(RemoteTaskError.Code.CONFLICT, message)

    companion object {
        const val MAX_GOAL = 4_000
        const val MAX_ANSWER = 2_000
        const val MAX_STEER = 4_000
        const val DEFAULT_LIST = 10
        const val MAX_LIST = 50

        /** How long [wait] may block, in seconds. */
        const val MAX_WAIT_S = 50
        const val DEFAULT_WAIT_S = 30
        private const val CONVERSATION_PREFIX = "mcp-"

        /** A fresh conversation id for an MCP session, marked by the `mcp-` prefix. */
        fun newConversation(): String = CONVERSATION_PREFIX + UUID.randomUUID()

        private fun isUuid(id: String): Boolean = runCatching {
            // Strings that fromString rejects throw, and the exception is turned into false.
            UUID.fromString(id).toString() == id
        }.getOrDefault(false)

        /** True when [id] is shaped like one [newConversation] minted. */
        fun isConversation(id: String): Boolean =
            id.startsWith(CONVERSATION_PREFIX) && isUuid(id.removePrefix(CONVERSATION_PREFIX))
    }
}
