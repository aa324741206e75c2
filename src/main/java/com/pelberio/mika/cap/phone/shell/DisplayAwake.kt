package com.pelberio.mika.cap.phone.shell

import java.lang.reflect.Method

/**
 * Keeps a display awake by periodically reporting user activity for it.
 *
 * [start] schedules [poke] for a display through [repeat]. Once a poke fails, reporting is given up
 * for every display and no further display is started.
 */
class DisplayAwake(
    private val poke: (Int) -> Boolean,
    private val repeat: (Runnable) -> () -> Unit,
) {
    private val running = HashMap<Int, () -> Unit>()
    @Volatile private var unavailable = false

    fun start(displayId: Int) {
        if (unavailable) return
        val cancel = repeat(Runnable { if (!poke(displayId)) giveUp() })
        // Replacing a display's entry cancels the repeat it held, so restarting a display never
        // leaves two running.
        synchronized(running) { running.put(displayId, cancel) }?.invoke()
        // If a poke fails between the first check and the put, giveUp's stopAll can miss this
        // entry; this clears it.
        if (unavailable) stopAll()
    }

    fun stop(displayId: Int) {
        synchronized(running) { running.remove(displayId) }?.invoke()
    }

    fun stopAll() {
        val cancels = synchronized(running) {
            val all = running.values.toList()
            running.clear()
            all
        }
        cancels.forEach { it() }
    }

    private fun giveUp() {
        // Set before stopAll so a concurrent start either returns early or clears its own entry.
        unavailable = true
        stopAll()
    }

    companion object {
        /** Interval between activity reports. */
        const val PERIOD_MS = 4_000L

        /** User-activity event type reported as a touch. */
        const val EVENT_TOUCH = 2

        private const val DEFAULT_DISPLAY_GROUP = 0

        // Parameter types of the per-display userActivity overload.
        private val PER_DISPLAY = arrayOf(
            Int::class.javaPrimitiveType!!,
            Long::class.javaPrimitiveType!!,
            Int::class.javaPrimitiveType!!,
            Int::class.javaPrimitiveType!!,
        )

        /**
         * E.g. flags 0x6 with ownGroupFlag 0x4 and group 1 gives true, while group 0 gives false.
         */
        fun needed(flags: Int, ownGroupFlag: Int, groupId: Int?): Boolean =
            flags and ownGroupFlag != 0 &&
                // A null group is treated as a non-default one.
                groupId != DEFAULT_DISPLAY_GROUP

        fun userActivityMethod(cls: Class<*>): Method? = cls.methods.firstOrNull { m ->
            m.name == "userActivity" && m.parameterTypes.contentEquals(PER_DISPLAY)
        }
    }
}
