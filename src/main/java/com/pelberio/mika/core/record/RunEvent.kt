package com.pelberio.mika.core.record

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One entry of a run's record, stored one per line in [com.pelberio.mika.record.RunStore]. */
@Serializable
sealed class RunEvent {
    abstract val atMs: Long

    /** The run's state changed to [name]; [detail] says more (a reason, a state class). */
    @Serializable
    @SerialName("state")
    data class State(override val atMs: Long, val name: String, val detail: String = "") : RunEvent()

    /** Text in the conversation: the goal, an answer, a steer, a model's note. [role] says whose. */
    @Serializable
    @SerialName("message")
    data class Message(override val atMs: Long, val role: String, val text: String) : RunEvent()

    /**
     * A tool call: [kind] is the tool's name, [text] its arguments, [result] what it returned,
     * [app] the app on screen when it ran.
     */
    @Serializable
    @SerialName("activity")
    data class Activity(
        override val atMs: Long,
        val kind: String,
        val text: String,
        val result: String = "",
        val failed: Boolean = false,
        val app: String? = null,
    ) : RunEvent()
}
