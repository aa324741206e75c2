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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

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
    private val active = MutableStateFlow(0)

    val runs: StateFlow<List<TaskRun>> = _runs
    val parallelLimit: StateFlow<ParallelLimit> = _parallelLimit

    /** The one scheduler the runs share for apps, tabs, the clipboard and takeovers. */
    val scheduler = ResourceScheduler()

    /** Starts [run] under [limit]; [ended] is told its end state once it has one. */
    fun launch(run: TaskRun, limit: ParallelLimit = _parallelLimit.value, ended: (TaskRun, TaskState.Terminal) -> Unit = { _, _ -> }) {
        _parallelLimit.value = limit
        // Ended runs beyond the newest KEEP are dropped; live ones always stay.
        _runs.update { list ->
            (list + run).let { all -> all.filterIndexed { i, r -> r.state.value !is TaskState.Terminal || i >= all.size - KEEP } }
        }
        val job = scope.launch {
            try {
                if (!takeSlot()) {
                    run.setState(TaskState.Held(GateReason("queued", tr(R.string.engine_queued), queued = true)))
                    while (!takeSlot()) active.first { it < _parallelLimit.value.max }
                }
                try {
                    ended(run, run.execute())
                } finally {
                    active.update { it - 1 }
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

    private fun takeSlot() = synchronized(active) { (active.value < _parallelLimit.value.max).also { if (it) active.value++ } }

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
