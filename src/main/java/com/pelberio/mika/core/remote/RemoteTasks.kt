package com.pelberio.mika.core.remote

/**
 * The side effects the phone owns on behalf of [RemoteTaskService].
 */
interface RemoteTasks {
    /**
     * The service passes a request id only after checking it is a canonical lowercase UUID, and
     * passes a conversation that is either null or non-blank.
     */
    fun start(goal: String, conversation: String?, requestId: String? = null): StartOutcome

    /** Starts a selected conversation. Refused unless the implementation supports it. */
    fun startSelected(
        goal: String,
        conversation: String?,
        requestId: String,
        selection: String,
    ): StartOutcome = StartOutcome.Refused("This phone cannot safely start a selected conversation")

    /**
     * Null means no such task. The service turns it into NoSuchTask, and a wait in progress stops
     * polling and returns its last snapshot.
     */
    fun get(id: String): RemoteTask?

    fun list(limit: Int): List<RemoteTask>

    /** Answers the open question on [id]. False when there is none left open. */
    fun answer(id: String, text: String): Boolean

    /**
     * Answers only while [expectedQuestionId] is still the open question. False by default.
     */
    fun answer(id: String, text: String, expectedQuestionId: String): Boolean = false

    /**
     * Sends one instruction to a running task. Returns the value for the receipt, or null when the task
     * no longer accepts instructions.
     */
    fun steer(id: String, text: String): String?

    /**
     * Resumes a held task. Returns false where nothing could be resumed; false by default.
     */
    fun resume(id: String): Boolean = false

    /**
     * Cancels [id]. False when nothing was cancelled.
     */
    fun cancel(id: String): Boolean
}
