package com.pelberio.mika.task

/**
 * Serializes starting and cancelling a task under one [lock]: a cancel either
 * lands before [start] claims the task, or reaches it while it is running.
 * [start] keeps the lock while [begin] runs.
 */
class RemoteTaskStartGate(
    private val lock: Any,
    private val claim: (String) -> Boolean,
    private val finishPending: (String) -> Boolean,
    private val cancelled: (String) -> Boolean,
    private val running: (String) -> Boolean,
    private val cancelRunning: (String) -> Unit,
) {
    // Ids of running tasks whose cancel is already under way.
    private val stopping = HashSet<String>()

    /**
     * Always returns false without calling begin when claim refuses the id.
     */
    fun start(id: String, begin: () -> Unit): Boolean = synchronized(lock) {
        if (claim(id)) {
            // begin runs under the lock, so a concurrent cancel waits until begin returns.
            begin()
            true
        } else {
            false
        }
    }

    fun cancel(id: String): Boolean = synchronized(lock) {
        when {
            // A task already finishing or cancelled counts as cancelled, and nothing is sent.
            finishPending(id) || cancelled(id) -> true
            running(id) -> {
                // Repeats are idempotent: a cancel already under way is not
                // sent again. If sending fails, a later call may try again.
                if (!stopping.add(id)) return@synchronized true
                try {
                    cancelRunning(id)
                } catch (e: Exception) {
                    // Unmark so the failed send doesn't make later calls return true without
                    // sending.
                    stopping.remove(id)
                    throw e
                }
                true
            }
            else -> false
        }
    }

    /** Clears the in-progress cancel mark once the task has ended. */
    fun ended(id: String): Unit = synchronized(lock) { stopping.remove(id) }
}
