package com.pelberio.mika.task

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.core.guard.actionSignature
import com.pelberio.mika.core.memory.MemoryBlock
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.ToolCall
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.RunEventBus
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Outcome
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.uistate.UiContext
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.record.RunSummary
import com.pelberio.mika.settings.Provider
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * What a run needs from the app around it, so a run can be built in a test with its own model:
 * the main [model] (null when none is set), the [untested] provider a model failure should
 * suggest retesting, the [memory] for a goal, the [tools] it may offer and their [config], and
 * the [history] of its conversation.
 */
class RunDeps(
    val model: () -> ChatModel?,
    val untested: () -> Provider? = { null },
    val memory: (String) -> MemoryBlock = { MemoryBlock(null, emptyList()) },
    /** The texts of the memories with these ids, for the run's turn. */
    val memoryTexts: (List<String>) -> List<String> = { emptyList() },
    val tools: suspend () -> List<AgentTool>,
    val config: () -> ToolConfig = { ToolConfig() },
    val ui: () -> UiContext = { UiContext() },
    val store: RunStore?,
    /** Shows and withdraws the notification for a confirmation. */
    val confirmShown: (TaskRun, ConfirmationRequest?) -> Unit = { _, _ -> },
    val maxSteps: Int = MAX_STEPS,
    /** The earlier goals and answers of a conversation, leaving out the run with this key. */
    val history: (conversationId: String, key: String) -> List<Message> = { _, _ -> emptyList() },
) {
    companion object {
        const val MAX_STEPS = 30
    }
}

/**
 * One task run: the agent loop toward [goal] in the conversation [conversationId]. It asks the
 * main model with the offered tools, runs the tool calls it gets back, feeds their results back,
 * and ends with the model's answer. Its [state] is what the chat, the notification and remote
 * callers show; every step is recorded in [RunStore] under [runId].
 */
class TaskRun(
    /** This run's local key, unique in the process. */
    val key: String,
    val goal: String,
    val conversationId: String,
    val origin: RunOrigin,
    val attendance: Attendance,
    /** The id a remote (MCP or Kelvin) caller knows this run by; null for chat runs. */
    val mcpExternalId: String?,
    private val deps: RunDeps,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val _state = MutableStateFlow<TaskState>(TaskState.Running(0, tr(R.string.engine_starting)))
    val state: StateFlow<TaskState> = _state

    private val _runId = MutableStateFlow<String?>(null)

    /** The id of this run's record in [RunStore], set once the record is started. */
    val runId: StateFlow<String?> = _runId

    private val _steers = MutableStateFlow<List<SteerNote>>(emptyList())

    /** Instructions sent while the run works, in order; applied once the loop takes them in. */
    val steers: StateFlow<List<SteerNote>> = _steers

    /** The Kelvin account that owns this run, when a computer started it through Kelvin. */
    @Volatile var kelvinOwner: String? = null

    /** Live events for remote followers. */
    val events = RunEventBus()

    /** Holds and resumes go through this gate. */
    val gate = TaskGate(MutableStateFlow(false), MutableStateFlow(true)) { true }

    /** The question waiting for the user, if any. */
    @Volatile var activeAsk: Delivery.Ask? = null
        private set
    @Volatile private var pending: CompletableDeferred<String>? = null

    private val timeline = mutableListOf<TimelineEntry>()
    private var modelCalls = 0
    private var toolCalls = 0
    private var failedCalls = 0
    private var inputTokens = 0L
    private var outputTokens = 0L
    private val startedAt = clock()
    private val finished = AtomicBoolean(false)
    /** True once a tool step succeeded: the answer then has this run's record as its source. */
    private var sourced = false

    /** One entry of the run as a Kelvin computer sees it: a tool step, or text the user sent. */
    data class TimelineEntry(val activity: RunEvent.Activity?, val text: String?)

    /** The run's tool steps and user messages, oldest first. */
    fun kelvinTimeline(): List<TimelineEntry> = synchronized(timeline) { timeline.toList() }

    /**
     * Answers the open question [askId] (any open question when null) with [text]; [onDone] runs
     * once the answer is taken. Ignored when no such question is open.
     */
    fun answer(text: String, onDone: () -> Unit, askId: String?) {
        val ask = activeAsk ?: return
        if (askId != null && ask.askId != askId) return
        val waiting = pending ?: return
        if (waiting.complete(text)) onDone()
    }

    /** Adds an instruction that the loop takes in before its next model request; returns its id. */
    fun steer(text: String): String {
        val note = SteerNote(UUID.randomUUID().toString(), text)
        _steers.update { it + note }
        record(RunEvent.Message(clock(), "steer", text))
        synchronized(timeline) { timeline.add(TimelineEntry(null, text)) }
        return note.id
    }

    /** A remote steer: taken only while the run is working; null otherwise. */
    fun steerRemote(text: String): String? =
        if (_state.value is TaskState.Running) steer(text) else null

    /** Releases a hold (the user tapped resume). */
    fun resume() = gate.resume()

    /** Whether a remote resume would release [held] now. */
    fun canResumeRemote(held: TaskState.Held): Boolean = gate.canResumeRemote { _state.value === held }

    /** A remote resume; false when the current hold does not take one. */
    fun resumeRemote(): Boolean = gate.resumeRemote { _state.value is TaskState.Held }

    /** Moves the run to [next] unless it has ended. */
    internal fun setState(next: TaskState) {
        _state.update { if (it is TaskState.Terminal) it else next }
    }

    /**
     * Runs the loop to its end state, records the summary, and returns the end state. A cancel of
     * the calling coroutine ends the run as Cancelled.
     */
    suspend fun execute(): TaskState.Terminal {
        val id = key
        _runId.value = id
        record(RunEvent.Message(clock(), "user", goal))
        val end: TaskState.Terminal = try {
            loop()
        } catch (e: CancellationException) {
            TaskState.Cancelled
        } catch (e: ModelError) {
            RetestHint.apply(
                TaskState.Failed(e.message.orEmpty(), FailKind.Model),
                deps.untested(),
            ) { name -> tr(R.string.engine_retest_hint, name) } as TaskState.Terminal
        } catch (e: Exception) {
            TaskState.Failed(e.message ?: e.toString(), FailKind.Environment)
        }
        finish(end)
        return end
    }

    /** Ends the run as [end] (once) and writes its summary. */
    internal fun finish(end: TaskState.Terminal) {
        if (!finished.compareAndSet(false, true)) return
        activeAsk = null
        pending?.cancel()
        deps.confirmShown(this, null)
        val (status, outcome) = when (end) {
            is TaskState.Succeeded -> "done" to end.answer
            is TaskState.Failed -> "failed" to end.reason
            TaskState.Cancelled -> "cancelled" to ""
        }
        record(RunEvent.State(clock(), status, outcome))
        runCatching {
            deps.store?.finish(
                RunSummary(
                    key, goal, conversationId, startedAt, clock(), status, outcome,
                    modelCalls, toolCalls, failedCalls, inputTokens, outputTokens,
                ),
            )
        }
        // Set last, so whoever sees the end state finds the record complete.
        _state.value = end
    }

    private suspend fun loop(): TaskState.Terminal {
        val model = deps.model()
            ?: return TaskState.Failed(tr(R.string.engine_no_model), FailKind.Environment)
        val memory = deps.memory(goal)
        val ctx = ToolContext(deps.config(), deps.ui())
        val system = Prompts.system(memory.message, ctx.config.skills?.list().orEmpty())
        val tools = deps.tools().filter { it.available(ctx) }
        val specs = tools.map { t -> t.def(ctx).let { ToolSpec(it.name, it.description, it.schema()) } }
        val messages = (deps.history(conversationId, key) + Message.user(goal)).toMutableList()
        var lastSignature: String? = null
        var repeats = 0
        for (step in 0 until deps.maxSteps) {
            gate.pass(phone = { false }) { waiting -> setState(waiting ?: TaskState.Running(step, progress(step))) }
            takeSteers(messages)
            val reply = ask(model, system, messages, specs)
            if (reply.toolCalls.isEmpty()) {
                record(RunEvent.Message(clock(), "assistant", reply.text))
                return TaskState.Succeeded(reply.text, false, key, key.takeIf { sourced }, deps.memoryTexts(memory.usedIds), false)
            }
            messages += Message.assistant(reply.text, reply.toolCalls)
            for (call in reply.toolCalls) {
                setState(TaskState.Running(step, tools.firstOrNull { it.def.name == call.name }?.label ?: call.name))
                // The same call made again and again means the model is stuck: the third in a
                // row is not run, the fifth ends the run.
                val signature = actionSignature(call.name, call.arguments)
                repeats = if (signature == lastSignature) repeats + 1 else 1
                lastSignature = signature
                if (repeats >= STOP_REPEATS) {
                    return TaskState.Failed(tr(R.string.engine_repeated), FailKind.Tool)
                }
                val result = if (repeats >= WARN_REPEATS) {
                    buildJsonObject {
                        put("ok", false)
                        put("error", "repeated_action")
                        put("message", "This exact call was already made; it was not run again. Try something else or answer.")
                    }
                } else {
                    runTool(tools, call, ctx)
                }
                messages += Message.tool(call.id, result.toString())
            }
        }
        // Out of steps: one more request without tools for the answer so far.
        val last = ask(model, system, messages + Message.user(STEP_LIMIT_NOTE), emptyList())
        record(RunEvent.Message(clock(), "assistant", last.text))
        return TaskState.Succeeded(last.text, false, key, key.takeIf { sourced }, deps.memoryTexts(memory.usedIds), true)
    }

    private suspend fun ask(model: ChatModel, system: String, messages: List<Message>, specs: List<ToolSpec>): ModelReply {
        modelCalls++
        val reply = model.complete(system, messages, specs)
        reply.usage?.let { inputTokens += it.input; outputTokens += it.output }
        return reply
    }

    private fun takeSteers(messages: MutableList<Message>) {
        val fresh = _steers.value.filter { !it.applied }
        if (fresh.isEmpty()) return
        fresh.forEach { messages += Message.user(tr(R.string.engine_steer_note, it.text)) }
        _steers.update { notes -> notes.map { n -> if (fresh.any { it.id == n.id }) n.copy(applied = true) else n } }
    }

    /** Runs one call and returns what goes back to the model; bad arguments and failures included. */
    private suspend fun runTool(tools: List<AgentTool>, call: ToolCall, ctx: ToolContext): JsonObject {
        toolCalls++
        val tool = tools.firstOrNull { it.def.name == call.name }
        val execution: ToolExecution = try {
            tool ?: throw ArgError("name", "no tool named ${call.name}")
            tool.def(ctx).required.firstOrNull { it !in call.arguments }?.let { throw ArgError(it, "required") }
            tool.execute(Args(call.arguments), ctx)
        } catch (e: ArgError) {
            ToolExecution(buildJsonObject {
                put("ok", false)
                put("error", "bad_argument")
                put("field", e.field)
                put("message", e.message)
            })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ToolExecution(buildJsonObject {
                put("ok", false)
                put("error", "tool_failed")
                put("message", e.message ?: e.toString())
            })
        }
        var result = execution.result
        (execution.outcome as? Outcome.Confirm)?.let { confirm ->
            val approved = confirm(confirm.request)
            record(RunEvent.State(clock(), if (approved) "confirmed" else "declined", confirm.request.target))
            result = buildJsonObject {
                result.forEach { (k, v) -> put(k, v) }
                put("approved", approved)
                put("message", if (approved) "The user approved. Go ahead." else "The user declined. Do not do it.")
            }
        }
        ctx.refusedPay?.let { record(RunEvent.State(clock(), "payment_takeover", it.target)); ctx.refusedPay = null }
        val failed = result["ok"]?.toString() == "false"
        if (failed) failedCalls++ else sourced = true
        val activity = RunEvent.Activity(
            clock(), call.name, call.arguments.toString().take(1_000), result.toString().take(2_000), failed,
            ctx.ui.last?.packageName,
        )
        record(activity)
        synchronized(timeline) { timeline.add(TimelineEntry(activity, null)) }
        return result
    }

    /** Asks the user to approve [request] and waits for the yes or no. */
    private suspend fun confirm(request: ConfirmationRequest): Boolean {
        val prompt = confirmationText(request)
        val ask = Delivery.Ask(UUID.randomUUID().toString(), Delivery.Ask.Kind.Confirm, prompt)
        val waiting = CompletableDeferred<String>()
        pending = waiting
        activeAsk = ask
        // Shown before the state says so, so whoever sees the wait also finds the notification.
        deps.confirmShown(this, request)
        setState(TaskState.WaitingInput(prompt, listOf(tr(R.string.engine_yes), tr(R.string.engine_no)), request))
        try {
            return isYes(waiting.await())
        } finally {
            activeAsk = null
            pending = null
            deps.confirmShown(this, null)
        }
    }

    private fun progress(step: Int) = if (step == 0) tr(R.string.engine_starting) else tr(R.string.engine_thinking)

    private fun record(event: RunEvent) {
        events.event(event)
        runCatching { deps.store?.append(key, event) }
    }

    companion object {
        private const val WARN_REPEATS = 3
        private const val STOP_REPEATS = 5
        private const val STEP_LIMIT_NOTE = "The step limit is reached. Answer now with what you have; call no tool."
        private val YES = setOf("yes", "y", "ok", "approve", "approved", "confirm", "同意", "好", "是", "确认", "可以")

        /** The question shown for [request]. */
        fun confirmationText(request: ConfirmationRequest): String =
            tr(R.string.engine_confirm_question, request.target, request.content, request.amount.orEmpty())

        /** Whether [answer] approves: a yes word, or the yes button's text. */
        fun isYes(answer: String): Boolean = answer.trim().trimEnd('.', '!', '。', '！').lowercase().let {
            it in YES || it == tr(R.string.engine_yes).lowercase()
        }
    }
}

/** The line a Kelvin computer sees for one tool step: its label, what it acted on, and whether it failed. */
fun mirrorActivityText(activity: RunEvent.Activity, label: (String) -> String): String {
    val what = com.pelberio.mika.core.record.Redactor.text(activity.text).take(200)
    val mark = if (activity.failed) " ✗" else ""
    return "${label(activity.kind)}: $what$mark"
}
