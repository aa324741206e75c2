package com.pelberio.mika.core.agent

import com.pelberio.mika.core.gate.ConfirmationRequest

/** Where a task run stands; the chat, the notification and remote callers all read it. */
sealed interface TaskState {
    /** An end state: the run does nothing more. */
    sealed interface Terminal : TaskState

    /** Working on [step] (counted from 0); [progress] is the line shown to the user. */
    data class Running(val step: Int, val progress: String) : TaskState

    /**
     * Waiting for the user's answer to [prompt]; [options] are suggested answers, and a
     * [confirmation] makes it a yes/no approval of that request.
     */
    data class WaitingInput(
        val prompt: String,
        val options: List<String> = emptyList(),
        val confirmation: ConfirmationRequest? = null,
    ) : TaskState

    /** Held by the gate until [reason] clears. */
    data class Held(val reason: GateReason) : TaskState

    /**
     * Finished with [answer]. [verified] says the result was checked on screen; [runId] is the
     * run's record, [sourceRunId] the record its answer was read from, [usedMemory] the texts of the
     * memories in the prompt, and [stepLimit] says the run stopped at the step limit.
     */
    data class Succeeded(
        val answer: String,
        val verified: Boolean,
        val runId: String?,
        val sourceRunId: String?,
        val usedMemory: List<String>?,
        val stepLimit: Boolean,
    ) : Terminal

    /** Ended without an answer; [kind] says whose fault it was. */
    data class Failed(val reason: String, val kind: FailKind) : Terminal

    /** Stopped by the user or a remote caller. */
    data object Cancelled : Terminal
}

/** Why a run failed: the model, the phone/app around it, a tool, or the step limit. */
enum class FailKind { Model, Environment, Tool, StepLimit }

/**
 * Why a run is held. [code] is the wire name (`paused`, `waiting_user`, `waiting_unlock`, ...),
 * [why] the text shown, [resumable] whether a resume releases it, [needsYou] whether only the
 * user at the phone can release it, [queued] whether it waits for another run.
 */
data class GateReason(
    val code: String,
    val why: String? = null,
    val resumable: Boolean = false,
    val needsYou: Boolean = false,
    val queued: Boolean = false,
)
