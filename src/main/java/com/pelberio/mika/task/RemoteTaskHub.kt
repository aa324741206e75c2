/*
 * Tracks remotely requested tasks by pairing a stored receipt for each task with the live run the
 * app is executing. Three entry points start tasks: `submit` for MCP run specs, and `start` and
 * `startSelected` for remote requests. All three funnel into `launch`, which writes a receipt
 * before asking `TaskService` to run the goal. Reads go through `current()`, which merges the
 * receipt with live run state and retries any unsaved result. `ended` writes the final result when
 * a run stops, keeping it in memory if storage fails. Mutable maps are guarded by the hub's
 * monitor, which the start gate also uses as its lock.
 */
package com.pelberio.mika.task

import android.content.Context
import android.database.sqlite.SQLiteException
import android.util.Log
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.mcp.McpTaskHost
import com.pelberio.mika.core.mcp.McpTaskLink
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.remote.RemoteSteer
import com.pelberio.mika.core.remote.RemoteTask
import com.pelberio.mika.core.remote.RemoteTaskError
import com.pelberio.mika.core.remote.RemoteTaskService
import com.pelberio.mika.core.remote.RemoteTasks
import com.pelberio.mika.core.remote.StartOutcome
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.RunEventBus
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.run.RunSpec
import java.util.UUID

/**
 * `runs` and `clock` are injectable, and `runs` by default reads the app's current task runs.
 */
class RemoteTaskHub(
    private val context: Context,
    private val runs: () -> List<TaskRun> = { (context.applicationContext as MikaApp).taskState.runs.value },
    private val clock: () -> Long = System::currentTimeMillis,
) : McpTaskHost, RemoteTasks {
    private val receipts by lazy { RemoteTaskReceipts(context) }
    // Event buses exist only for `submit` calls, keyed by run id, and are dropped by `ended` after
    // a final state event.
    private val buses = hashMapOf<RunId, RunEventBus>()
    // Holds terminal results whose receipt write failed, keyed by task id, until a later read or
    // end retries the write.
    private val unsaved = linkedMapOf<String, Pair<TaskState.Terminal, List<RemoteSteer>>>()
    private val answered = RemoteQuestionClaims()
    // The gate locks on this hub, so its callbacks run under the same monitor as the synchronized
    // methods; `finishPending` calls `ended` only when `receipts.finish` reports that it wrote the
    // cancellation.
    private val starts = RemoteTaskStartGate(
        lock = this,
        claim = ::claimStart,
        finishPending = { receipts.finish(it, TaskState.Cancelled, emptyList(), true).also { done -> if (done) ended(it, TaskState.Cancelled, emptyList()) } },
        cancelled = { get(it)?.state == TaskState.Cancelled },
        running = { id -> get(id)?.state !is TaskState.Terminal && live(id) != null },
        cancelRunning = { TaskService.cancelMcp(context, it) },
    )

    @Synchronized
    override fun submit(spec: RunSpec): McpTaskLink {
        // Only MCP-origin specs are accepted, and a thread id is kept only if it passes
        // `isConversation`.
        require(spec.provenance.origin == RunOrigin.Mcp)
        val conversation = spec.threadId?.takeIf(RemoteTaskService::isConversation)
        val bus = buses.getOrPut(spec.id) { RunEventBus() }
        // The bus is registered before launching, so it is removed again if launching throws and
        // no bus outlives a failed submit.
        try {
            launch(spec.id.value, spec.goal, conversation, spec.provenance.attendance, null)
        } catch (e: Exception) {
            buses.remove(spec.id)
            throw e
        }
        return McpTaskLink(spec.id, bus) { cancel(spec.id.value) }
    }

    // Without a request id a random UUID is used, so each such call makes a new task, while
    // repeating an id returns the existing receipt.
    override fun start(goal: String, conversation: String?, requestId: String?) = try {
        StartOutcome.Started(launch(requestId ?: UUID.randomUUID().toString(), goal, conversation, Attendance.Reachable, null))
    } catch (error: RemoteTaskError) {
        throw error
    } catch (e: Exception) {
        Log.w(TAG, "could not start remote task", e)
        StartOutcome.Refused("Mika could not start the task on the phone. Check its status before trying again.")
    }

    override fun startSelected(
        goal: String,
        conversation: String?,
        requestId: String,
        selection: String,
    ) = try {
        StartOutcome.Started(launch(
            requestId,
            goal,
            conversation,
            Attendance.Reachable,
            selection,
        ))
    } catch (error: RemoteTaskError) {
        throw error
    } catch (e: Exception) {
        Log.w(TAG, "could not start selected remote task", e)
        StartOutcome.Refused("Could not start the selected conversation on the phone.")
    }

    @Synchronized
    private fun launch(
        id: String,
        goal: String,
        conversation: String?,
        attendance: Attendance,
        selection: String?,
    ): RemoteTask {
        // A receipt already found for this id is returned in its current form instead of starting
        // a second run.
        receipts.find(id, goal, conversation)?.let { return it.current() }
        val task = RemoteTask(
            id = id,
            conversation = conversation ?: RemoteTaskService.newConversation(),
            goal = goal,
            createdAtMs = clock(),
            state = null,
        )
        // The receipt is stored before the service starts, so claims and end reports can find it;
        // the flag records whether the hub generated the conversation.
        receipts.insert(task, generatedConversation = conversation == null)
        try {
            TaskService.startMcp(context, goal, task.conversation, id, attendance, selection)
        } catch (e: Exception) {
            // A failed service start is saved as an environment failure before the exception
            // reaches the caller.
            receipts.finish(id, TaskState.Failed("Mika could not start the task on the phone.", FailKind.Environment), emptyList())
            throw e
        }
        return task
    }

    fun claimAndStart(id: String, begin: () -> Unit): Boolean =
        starts.start(id, begin)

    // A storage error while claiming ends the task as failed and reports the claim as refused.
    fun claimStart(id: String): Boolean = try {
        receipts.claimStart(id)
    } catch (e: SQLiteException) {
        Log.e(TAG, "Could not claim remote task", e)
        ended(id, TaskState.Failed("Mika could not record this task's start. Check phone storage.", FailKind.Environment), emptyList())
        false
    }

    @Synchronized
    fun forget(conversation: String) {
        // Affected keys are gathered before `receipts.forget`, because matching them needs the
        // receipt lookup.
        val keys = unsaved.keys.filter { receipts.find(it)?.conversation == conversation }
        receipts.forget(conversation)
        keys.forEach {
            unsaved.remove(it)
            answered.forget(it)
            starts.ended(it)
        }
    }

    @Synchronized
    override fun get(id: String) = receipts.find(id)?.current()

    @Synchronized
    override fun list(limit: Int) = receipts.recent(limit).map { it.current() }

    @Synchronized override fun answer(id: String, text: String) = deliverAnswer(id, text, null)
    @Synchronized
    override fun answer(id: String, text: String, expectedQuestionId: String) = deliverAnswer(id, text, expectedQuestionId)

    private fun deliverAnswer(id: String, text: String, expectedQuestionId: String?): Boolean {
        val active = live(id) ?: return false
        val waiting = active.state.value as? TaskState.WaitingInput ?: return false
        val ask = active.activeAsk?.takeIf { it.kind == Delivery.Ask.Kind.Input } ?: return false
        val askId = ask.askId ?: return false
        // The run's state is re-read and compared by identity, so an answer is refused if the run
        // moved past this prompt.
        if (active.state.value !== waiting)
            return false
        // The claim is keyed by the waiting state and ask id, so a second answer to the same
        // question is rejected.
        if (!answered.claim(id, waiting, askId, expectedQuestionId)) return false
        active.answer(text, {}, askId)
        return true
    }
    override fun cancel(id: String) = starts.cancel(id)
    // Steering only happens when the receipt reports `Running`, otherwise the result is null.
    override fun steer(id: String, text: String) =
        get(id)?.state?.takeIf { it is TaskState.Running }?.let { live(id)?.steerRemote(text) }
    override fun resume(id: String) = live(id)?.resumeRemote() == true

    private fun live(id: String) = runs().firstOrNull { it.mcpExternalId == id }

    private fun RemoteTask.current(): RemoteTask {
        // A pending unsaved result is written first; if storage still fails, the caller gets an
        // UNAVAILABLE error and can query again.
        unsaved[id]?.let { (end, steers) ->
            try {
                receipts.finish(id, end, steers)
            } catch (_: SQLiteException) {
                throw RemoteTaskError.General(RemoteTaskError.Code.UNAVAILABLE, "The task result could not be saved. Check phone storage and query this ID again.")
            }
            unsaved.remove(id)
            return checkNotNull(receipts.find(id))
        }
        // A receipt that already holds a state is returned without consulting the live run.
        if (state != null) return this
        val active = live(id)
        // With no live run after `LOST_MS`, the task is marked failed, for example if it was
        // created at 0 and queried at 130000 ms.
        if (active == null && clock() - createdAtMs > LOST_MS) {
            val failed = TaskState.Failed("The task never started on the phone.", FailKind.Environment)
            if (receipts.finish(id, failed, emptyList(), true)) return copy(state = failed)
        }
        val liveState = active?.state?.value
        val ask = active?.activeAsk?.takeIf { it.kind == Delivery.Ask.Kind.Input }
        // A question id is exposed only while the same waiting state is current and the ask's text
        // equals its prompt.
        val askId = (liveState as? TaskState.WaitingInput)
            ?.takeIf { active?.state?.value === it && ask?.text == it.prompt }
            ?.let { ask?.askId }
        // A run that has ended but whose receipt is not written yet still reports as running.
        val current = when (liveState) {
            is TaskState.Terminal -> TaskState.Running(0, "Finishing the task.")
            null -> null
            else -> liveState
        }
        return copy(
            state = current,
            steers = active?.steers?.value?.remoteSteers() ?: emptyList(),
            questionId = askId,
            resumable = liveState is TaskState.Held &&
                active?.canResumeRemote(liveState) == true,
        )
    }

    @Synchronized
    fun attach(id: String, source: RunEventBus) =
        buses[RunId(id)]?.let(source::subscribe)

    @Synchronized
    fun ended(id: String, end: TaskState, steers: List<SteerNote>) {
        require(end is TaskState.Terminal)
        answered.forget(id)
        starts.ended(id)
        // An earlier unsaved result takes precedence, so the first recorded end is the one that is
        // written.
        val result = unsaved[id] ?: (end to steers.remoteSteers(waitingPreempted = true))
        try {
            receipts.finish(id, result.first, result.second)
            unsaved.remove(id)
        } catch (e: SQLiteException) {
            // The result stays in `unsaved` so that the next `current()` call retries the write.
            unsaved[id] = result
            Log.e(TAG, "Could not commit remote task result", e)
        }
        // The final event carries the terminal state's class name, and removing the bus stops
        // further delivery.
        buses.remove(RunId(id))?.event(RunEvent.State(clock(), "mcp_task_ended", end::class.simpleName.orEmpty()))
    }

    companion object {
        private const val TAG = "MikaMcp"
        /**
         * 120000 ms, the age after which a receipt with no live run counts as never started.
         */
        private const val LOST_MS = 120_000L
    }
}
