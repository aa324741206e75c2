package com.pelberio.mika.cap.phone.shell

import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Parcel
import android.util.Log

/**
 * Watches the task stack and runs [sync] whenever it changes.
 *
 * When no task stack listener can be registered, it polls every [POLL_MS] while [active] holds.
 */
class DisplayOrientationWatch(
    private val taskManager: Any,
    private val active: () -> Boolean,
    private val sync: () -> Unit,
) {
    private val thread = HandlerThread("mika-display-orientation").apply { start() }
    private val handler = Handler(thread.looper)

    @Volatile private var closed = false

    private val listening: Boolean

    // Scan requests are coalesced and run on the watch thread after a short delay.
    private val scan = CoalescedScan(
        post = { task -> handler.postDelayed(task, 50) },
        removeCallbacks = { task -> handler.removeCallbacks(task) },
        op = {
            runCatching { sync() }.onFailure { Log.w("MikaShell", "display orientation scan failed", it) }
        },
    )

    private val signal = object : Binder() {
        init {
            // A null owner makes queryLocalInterface return null, so asInterface wraps this binder
            // in a proxy whose calls land in onTransact.
            attachInterface(null, "android.app.ITaskStackListener")
        }

        // Any task stack callback requests a scan.
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
            if (code in 1..0xFFFFFF) {
                // Codes outside the call range, such as interface queries, go to Binder's own
                // handling.
                scan.request()
                true
            } else super.onTransact(code, data, reply, flags)
    }

    /** Requests a scan and reschedules itself while the watch is open and active. */
    private val poll = object : Runnable {
        override fun run() {
            if (closed || !active()) return
            scan.request()
            handler.postDelayed(this, POLL_MS)
        }
    }

    private val listener: Any? = runCatching {
        Class.forName("android.app.ITaskStackListener\$Stub")
            .getMethod("asInterface", IBinder::class.java)
            .invoke(null, signal)
    }.getOrNull()

    init {
        // A missing method or a failed call leaves listening false, so the watch falls back to
        // polling.
        listening = listener != null && runCatching {
            taskManager.javaClass.methods.first { it.name == "registerTaskStackListener" }
                .invoke(taskManager, listener)
        }.isSuccess
        // A listener fires only on change, so one scan runs now. The poll's first run requests its
        // own.
        if (listening) scan.request() else handler.post(poll)
    }

    fun close() {
        // Set first so a poll running on the watch thread stops rescheduling itself.
        closed = true
        scan.close()
        if (listening) runCatching {
            taskManager.javaClass.methods.first { it.name == "unregisterTaskStackListener" }
                .invoke(taskManager, listener)
        }
        handler.removeCallbacksAndMessages(null)
        thread.quitSafely()
    }

    private companion object {
        // Polling interval when no task stack listener is registered.
        const val POLL_MS = 500L
    }
}
