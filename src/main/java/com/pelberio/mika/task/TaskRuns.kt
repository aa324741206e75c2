package com.pelberio.mika.task

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.GateReason
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/** How many runs may work at once, and why it is lower than asked when it is ([reason]). */
data class ParallelLimit(val max: Int, val reason: String? = null)

/**
 * The app's task runs (`app.taskState`): the live ones and those that ended in this process,
 * oldest first. Runs beyond [parallelLimit] wait, held as queued, for a free slot; all share one
 * [scheduler].
 */
class TaskRuns {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _runs = MutableStateFlow<List<TaskRun>>(emptyList())
    private val jobs = HashMap<String, Job>()
    private val _parallelLimit = MutableStateFlow(ParallelLimit(1))
    private val slots = Semaphore(_parallelLimit.value.max)

    val runs: StateFlow<List<TaskRun>> = _runs
    val parallelLimit: StateFlow<ParallelLimit> = _parallelLimit

    /** The one scheduler the runs share for apps, tabs, the clipboard and takeovers. */
    val scheduler = ResourceScheduler()

    /** Starts [run]; [ended] is told its end state once it has one. */
    fun launch(run: TaskRun, ended: (TaskRun, TaskState.Terminal) -> Unit = { _, _ -> }) {
        // Ended runs beyond the newest KEEP are dropped; live ones always stay.
        _runs.update { list ->
            (list + run).let { all -> all.filterIndexed { i, r -> r.state.value !is TaskState.Terminal || i >= all.size - KEEP } }
        }
        val job = scope.launch {
            try {
                if (!slots.tryAcquire()) {
                    run.setState(TaskState.Held(GateReason("queued", tr(R.string.engine_queued), queued = true)))
                    slots.acquire()
                }
                try {
                    ended(run, run.execute())
                } finally {
                    slots.release()
                }
            } finally {
                // Cancelled while still queued: the run never started its loop.
                if (run.state.value !is TaskState.Terminal) {
                    run.finish(TaskState.Cancelled)
                    ended(run, TaskState.Cancelled)
                }
                synchronized(jobs) { jobs.remove(run.key) }
            }
        }
        synchronized(jobs) { jobs[run.key] = job }
    }

    /** Cancels the run [key]; false when it is not running. */
    fun cancel(key: String): Boolean {
        val job = synchronized(jobs) { jobs[key] } ?: return false
        job.cancel()
        return true
    }

    /** The run [key], if it is in this process. */
    fun find(key: String): TaskRun? = _runs.value.firstOrNull { it.key == key }

    private companion object {
        /** How many runs the list keeps, ended ones included. */
        const val KEEP = 30
    }
}
