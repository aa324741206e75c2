package com.pelberio.mika.core.run

import com.pelberio.mika.core.record.RunEvent
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** A run's live events, for whoever follows the run (an MCP caller, the chat). */
class RunEventBus {
    private val flow = MutableSharedFlow<RunEvent>(replay = 64, extraBufferCapacity = 64)
    private val followers = CopyOnWriteArrayList<RunEventBus>()

    /** The events so far (the last 64) and those to come. */
    val events: SharedFlow<RunEvent> = flow.asSharedFlow()

    /** Publishes [e] here and on every bus that subscribed. */
    fun event(e: RunEvent) {
        flow.tryEmit(e)
        followers.forEach { it.event(e) }
    }

    /** Makes every later event here also go to [other]. */
    fun subscribe(other: RunEventBus) {
        followers.add(other)
    }
}
