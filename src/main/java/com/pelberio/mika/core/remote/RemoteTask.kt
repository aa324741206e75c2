package com.pelberio.mika.core.remote

import com.pelberio.mika.core.agent.TaskState

/**
 * A task as a remote caller sees it.
 *
 * @param state null when the task's state is not known.
 */
data class RemoteTask(
    val id: String,
    val conversation: String,
    val goal: String,
    val createdAtMs: Long,
    val state: TaskState?,
    /** The redirections received and their state; see [RemoteSteer]. */
    val steers: List<RemoteSteer> = emptyList(),
    /** Question id, when an open question exists. */
    val questionId: String? = null,
    /** True if the task can be answered or resumed. */
    val resumable: Boolean = false,
)
