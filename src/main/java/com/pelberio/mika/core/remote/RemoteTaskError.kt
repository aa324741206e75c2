/*
 * Defines the exceptions a remote caller receives, each pairing a Code with a readable message;
 * General takes both from its caller, while the other subclasses fix them for one case.
 */
package com.pelberio.mika.core.remote

/**
 * The error shape a remote caller sees, carrying a [Code] and a message.
 */
sealed class RemoteTaskError(val code: Code, message: String) : Exception(message) {
    enum class Code { INVALID_ARGUMENT, NOT_FOUND, GONE, CONFLICT, UNAVAILABLE }

    class General(code: Code, message: String) : RemoteTaskError(code, message)

    /**
     * Keeps the unknown id as a field and also puts it in the message.
     */
    class NoSuchTask(val id: String) :
        RemoteTaskError(Code.NOT_FOUND, "No remote task with id $id")

    class BadConversation :
        RemoteTaskError(
            Code.INVALID_ARGUMENT,
            "conversation must be one returned by an earlier remote task (looks like mcp-<uuid>)",
        )

    class QuestionClosed :
        RemoteTaskError(Code.CONFLICT, "The question is no longer open; check the task's status.")

    /**
     * Shares CONFLICT with QuestionClosed, so only the subclass tells them apart.
     */
    class NeedsPhone :
        RemoteTaskError(
            Code.CONFLICT,
            "This step needs the user on the phone and cannot be answered remotely. Mika has shown its " +
                "usual notification there; keep waiting or cancel the task.",
        )
}
