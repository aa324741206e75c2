package com.pelberio.mika.cap.phone.shell

/**
 * Folds a burst of scan requests into one run of [op]: a request while one is pending does
 * nothing, and [close] drops the pending one.
 */
class CoalescedScan(
    private val post: (Runnable) -> Unit,
    private val removeCallbacks: (Runnable) -> Unit,
    private val op: () -> Unit,
) {
    private var pending = false
    private var closed = false

    private val task = Runnable {
        synchronized(this) { pending = false }
        if (!closed) op()
    }

    /** Asks for a scan; runs once however often it is asked before the scan starts. */
    fun request() {
        synchronized(this) {
            if (closed || pending) return
            pending = true
        }
        post(task)
    }

    /** Stops further scans, including a pending one. */
    fun close() {
        synchronized(this) {
            closed = true
            pending = false
        }
        removeCallbacks(task)
    }
}
