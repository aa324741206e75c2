package com.pelberio.mika.chat

import android.content.Context
import com.pelberio.mika.MikaApp
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.ui.Exchange
import com.pelberio.mika.ui.ExchangeStatus
import com.pelberio.mika.ui.StepAction
import com.pelberio.mika.ui.ToolLabels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch

/**
 * The chat's side of the conversations: which one is open, its exchanges (stored turns joined with
 * the live runs), and sending a goal, an answer or a steer to it.
 *
 * It also records every task run's turn in [ConversationStore], whoever started the run, so a
 * conversation's history holds remote goals too.
 */
class CurrentChat(context: Context) {

    /** The open conversation; [id] is null until its first goal is sent. */
    data class Open(val id: String?)

    private val app = context.applicationContext as MikaApp
    private val store = ConversationStore.shared(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val watched = HashMap<String, Job>()
    private val toolLabels by lazy { ToolLabels(knownTools()) }

    private val _open = MutableStateFlow(store.currentChat())

    /** The open conversation. */
    val open: StateFlow<Open> = _open

    private val _exchanges = MutableStateFlow<List<Exchange>>(emptyList())

    /** The open conversation's goals and their outcomes, oldest first. */
    val exchanges: StateFlow<List<Exchange>> = _exchanges

    init {
        scope.launch {
            app.taskState.runs.collect { runs -> runs.forEach(::watch) }
        }
        scope.launch {
            combine(store.changes, app.taskState.runs) { _, _ -> }.collect { rebuild() }
        }
    }

    /** The live run of the open conversation that has not ended, if any. */
    fun activeRun(): TaskRun? {
        val id = _open.value.id ?: return null
        return app.taskState.runs.value.lastOrNull { it.conversationId == id && it.state.value !is TaskState.Terminal }
    }

    /**
     * Sends what the user typed: an answer when the open conversation's run waits for input, a
     * steer while it runs, otherwise a new goal that starts a task run.
     */
    fun send(text: String) {
        val goal = text.trim()
        if (goal.isEmpty()) return
        val run = activeRun()
        when {
            run != null && run.state.value is TaskState.WaitingInput ->
                run.answer(goal, {}, run.activeAsk?.askId)
            run != null -> run.steer(goal)
            else -> {
                val id = _open.value.id ?: store.newId().also { select(it) }
                TaskService.start(app, goal, id)
            }
        }
    }

    /** Cancels the open conversation's live run. */
    fun cancel() {
        activeRun()?.let { TaskService.cancel(app, it.key) }
    }

    /** Resumes the open conversation's held run. */
    fun resume() {
        activeRun()?.resume()
    }

    /** Opens the stored conversation [id]. */
    fun openConversation(id: String) = select(id)

    /** Opens a new, empty conversation. */
    fun newConversation() = select(null)

    /** Reads the open conversation again (the screen was started again). */
    fun refresh() {
        _open.value = store.currentChat()
        rebuild()
    }

    /** The memory texts that the run [runId] was given, as its turn recorded them. */
    fun usedMemoryTexts(runId: String): List<String> =
        store.allTurns().firstOrNull { it.second.runId == runId }?.second?.memories.orEmpty()

    private fun select(id: String?) {
        store.select(id)
        _open.value = store.currentChat()
        rebuild()
    }

    /** Records [run]'s turn now and again on each change of its state, until it ends. */
    @Synchronized
    private fun watch(run: TaskRun) {
        if (watched.containsKey(run.key)) return
        watched[run.key] = scope.launch {
            // Steers change the turn too; the watch stops once the run has ended.
            combine(run.state, run.steers) { state, _ -> state }
                .transformWhile { emit(it); it !is TaskState.Terminal }
                .collect { state ->
                    store.record(run.conversationId, turnOf(run, state))
                    // Progress lines change without a store write, so the exchanges are rebuilt here.
                    rebuild()
                }
        }
    }

    private fun turnOf(run: TaskRun, state: TaskState): ConversationStore.Turn {
        val (status, outcome) = when (state) {
            is TaskState.Succeeded -> ConversationStore.STATUS_DONE to state.answer
            is TaskState.Failed -> ConversationStore.STATUS_FAILED to state.reason
            TaskState.Cancelled -> ConversationStore.STATUS_CANCELLED to ""
            else -> ConversationStore.STATUS_RUNNING to ""
        }
        return ConversationStore.Turn(
            key = run.key,
            userText = run.goal,
            runId = (state as? TaskState.Succeeded)?.runId ?: run.runId.value,
            sourceRunId = (state as? TaskState.Succeeded)?.sourceRunId,
            outcome = outcome,
            status = status,
            steers = run.steers.value.map { it.text },
            // The run hands over the memory texts themselves, so its record still shows them after
            // the memory changes.
            memories = (state as? TaskState.Succeeded)?.usedMemory.orEmpty(),
        )
    }

    /**
     * Joins the open conversation's stored turns with the state of their live runs. Locks the
     * store (the lock KelvinTaskMirror takes first), so concurrent rebuilds publish in order and
     * the lock order stays the same on every path.
     */
    private fun rebuild(): Unit = synchronized(store) {
        val id = _open.value.id
        if (id == null) {
            _exchanges.value = emptyList()
            return
        }
        val live = app.taskState.runs.value.filter { it.conversationId == id }.associateBy { it.key }
        _exchanges.value = store.turns(id).map { turn ->
            val run = live[turn.key]
            val state = run?.state?.value
            Exchange(
                goal = turn.userText,
                status = state?.let(::statusOf) ?: storedStatus(turn),
                answer = (state as? TaskState.Succeeded)?.answer ?: (state as? TaskState.Failed)?.reason ?: turn.outcome,
                runId = run?.runId?.value ?: turn.runId,
                sourceRunId = (state as? TaskState.Succeeded)?.sourceRunId ?: turn.sourceRunId,
                live = (state as? TaskState.Running)?.progress,
                steers = run?.steers?.value?.map { it.text } ?: turn.steers,
                steps = run?.kelvinTimeline()?.mapNotNull { it.activity?.let(::stepOf) }.orEmpty(),
                options = (state as? TaskState.WaitingInput)?.options.orEmpty(),
            )
        }
    }

    private fun stepOf(activity: RunEvent.Activity) =
        StepAction(
            toolLabels.label(activity.kind),
            activity.app?.let { ConfirmationNotifier.appLabel(app, it) },
            if (activity.failed) "failed" else "done",
        )

    private fun storedStatus(turn: ConversationStore.Turn): ExchangeStatus = when (turn.status) {
        ConversationStore.STATUS_DONE -> ExchangeStatus.Done
        ConversationStore.STATUS_FAILED -> ExchangeStatus.Failed(turn.outcome)
        // A run still marked running with no live run was cut off by a restart.
        else -> ExchangeStatus.Cancelled
    }

    companion object {
        /** How the chat shows a task state. */
        fun statusOf(state: TaskState): ExchangeStatus = when (state) {
            is TaskState.Running -> ExchangeStatus.Working
            is TaskState.WaitingInput ->
                if (state.confirmation != null) ExchangeStatus.NeedsConfirmation(state.prompt)
                else ExchangeStatus.NeedsInput(state.prompt)
            is TaskState.Held -> {
                val reason = state.reason
                val why = reason.why.orEmpty()
                when {
                    reason.code == "waiting_unlock" -> ExchangeStatus.WaitingUnlock
                    reason.queued -> ExchangeStatus.Queued(why)
                    reason.code == "waiting_user" -> ExchangeStatus.NeedsTakeover(why)
                    else -> ExchangeStatus.Paused(why, reason.resumable)
                }
            }
            is TaskState.Succeeded -> ExchangeStatus.Done
            is TaskState.Failed -> ExchangeStatus.Failed(state.reason)
            TaskState.Cancelled -> ExchangeStatus.Cancelled
        }
    }
}
