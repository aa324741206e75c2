package com.pelberio.mika.core.remote

import com.pelberio.mika.core.agent.TaskState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The status words a remote caller sees for a [TaskState], and the task's details as JSON (the
 * keys [com.pelberio.mika.core.kelvin.KelvinTaskProtocol] copies into its snapshots).
 */
object RemoteStatus {
    /** One status word per state; null (not known yet) reads as "starting". */
    fun of(state: TaskState?): String = when (state) {
        null -> "starting"
        is TaskState.Running -> "running"
        is TaskState.WaitingInput -> "waiting_for_answer"
        // A hold that only the user on the phone can lift is told apart, since a remote caller
        // can do nothing about it but wait.
        is TaskState.Held -> when {
            state.reason.needsYou -> "waiting_on_phone"
            state.reason.queued -> "queued"
            else -> "paused"
        }
        is TaskState.Succeeded -> "done"
        is TaskState.Failed -> "failed"
        TaskState.Cancelled -> "cancelled"
    }

    /** True for the statuses a task never leaves. */
    fun finished(status: String): Boolean = status == "done" || status == "failed" || status == "cancelled"

    /** The details of [task] that its status explains, under the keys remote callers read. */
    fun describe(task: RemoteTask): JsonObject = buildJsonObject {
        when (val state = task.state) {
            is TaskState.Running -> { put("step", state.step); put("progress", state.progress) }
            is TaskState.WaitingInput -> {
                put("question", state.prompt)
                task.questionId?.let { put("questionId", it) }
                if (state.options.isNotEmpty()) put("options", JsonArray(state.options.map(::JsonPrimitive)))
                // Only a question with an id can be answered remotely; the id pins the answer to it.
                put("answerable", task.questionId != null)
            }
            is TaskState.Held -> state.reason.why?.let { put("reason", it) }
            is TaskState.Succeeded -> { put("answer", state.answer); put("verified", state.verified) }
            is TaskState.Failed -> put("reason", state.reason)
            else -> Unit
        }
        put("resumable", task.resumable)
    }
}
