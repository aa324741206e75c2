package com.pelberio.mika.core.run

/** A run's id as callers outside the app name it. */
@JvmInline
value class RunId(val value: String)

/** Who started a run. */
enum class RunOrigin { Chat, Mcp }

/** How the user can be reached while a run works: at the phone, only remotely, or not at all. */
enum class Attendance { Present, Reachable, Away }

/** Where a run came from and who can answer it. */
data class RunProvenance(val origin: RunOrigin, val attendance: Attendance)

/** A run to start: [goal] in the conversation [threadId] (null for a new one). */
data class RunSpec(
    val id: RunId,
    val goal: String,
    val threadId: String?,
    val provenance: RunProvenance,
)

/** What a run hands the user while it works. */
sealed interface Delivery {
    /**
     * A question waiting for the user: [askId] tells answers to different questions apart,
     * [text] is the question.
     */
    data class Ask(val askId: String, val kind: Kind, val text: String) : Delivery {
        /** Input takes any text; Confirm takes yes or no. */
        enum class Kind { Input, Confirm }
    }
}
