package com.pelberio.mika.task

import com.pelberio.mika.core.remote.RemoteSteer

/**
 * One steer (an instruction sent to a running task): [id] is the message id handed back to the
 * sender, [applied] turns true once the run has taken it into its next step.
 */
data class SteerNote(
    val id: String,
    val text: String,
    val applied: Boolean = false,
)

/**
 * The steers as a remote caller sees them. With [waitingPreempted] (the task has ended) a steer
 * never applied is reported as "preempted" rather than still "waiting".
 */
fun List<SteerNote>.remoteSteers(waitingPreempted: Boolean = false): List<RemoteSteer> = map {
    RemoteSteer(
        it.id,
        when {
            it.applied -> "applied"
            waitingPreempted -> "preempted"
            else -> "waiting"
        },
    )
}
