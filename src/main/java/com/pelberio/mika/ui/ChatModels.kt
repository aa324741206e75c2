package com.pelberio.mika.ui

/** One goal of a conversation and what became of it, as the chat shows it. */
data class Exchange(
    val goal: String,
    val status: ExchangeStatus,
    /** The model's answer, or the failure reason, once the run has ended. */
    val answer: String = "",
    val runId: String? = null,
    /** The run record the answer was read from, when it differs from [runId]. */
    val sourceRunId: String? = null,
    /** The run's latest progress text, shown while it works. */
    val live: String? = null,
    val steps: List<StepAction> = emptyList(),
    val steers: List<String> = emptyList(),
    /** Suggested answers while the run waits for one. */
    val options: List<String> = emptyList(),
)

/** Where an exchange's run stands. */
sealed interface ExchangeStatus {
    data object Working : ExchangeStatus
    data object WaitingUnlock : ExchangeStatus
    data class Queued(val why: String = "") : ExchangeStatus
    data class NeedsTakeover(val why: String) : ExchangeStatus
    data class NeedsInput(val prompt: String) : ExchangeStatus
    data class NeedsConfirmation(val text: String) : ExchangeStatus
    /** Held; [resumable] when the user may resume it from the chat. */
    data class Paused(val why: String, val resumable: Boolean = true) : ExchangeStatus
    data object Done : ExchangeStatus
    data class Failed(val reason: String) : ExchangeStatus
    data object Cancelled : ExchangeStatus
}

/** One step of a run: the action's name, what it acted on and its effect code. */
data class StepAction(val label: String, val target: String? = null, val effect: String? = null)

/** What the composer's text does: starts a goal, answers a question, or steers a busy run. */
enum class ComposerMode { Idle, Answer, Busy }

/** The latest progress text of a working exchange, or of its last step; null when it has none. */
fun liveLine(ex: Exchange): String? =
    ex.live?.takeIf { it.isNotBlank() } ?: ex.steps.lastOrNull()?.let { ChatCopy.actionLine(it) }

/** Files attached to a message: the text carries each as a marker line `[Attachment: name]`. */
object AttachmentMessage {
    private const val PREFIX = "[Attachment: "

    /** [text] without its attachment marker lines. */
    fun plain(text: String): String =
        text.lineSequence().filterNot { it.startsWith(PREFIX) }.joinToString("\n")
}

/** A copy of the phone's screen attached to a message, carried as a marker line `[Screen: app]`. */
object ScreenCopy {
    private const val PREFIX = "[Screen: "

    /** [text] without its screen marker lines. */
    fun plain(text: String): String =
        text.lineSequence().filterNot { it.startsWith(PREFIX) }.joinToString("\n")
}
