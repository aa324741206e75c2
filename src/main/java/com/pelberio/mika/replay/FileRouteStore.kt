package com.pelberio.mika.replay

import android.content.Context
import java.io.File

/**
 * Saved routes (recorded ways through an app that a task can replay), one file each under
 * `routes/`. The memory screen shows their count and clears them.
 */
class FileRouteStore(private val dir: File) {
    /** How many routes are saved. */
    @Synchronized
    fun count(): Int = dir.listFiles { f -> f.isFile && f.name.endsWith(SUFFIX) }?.size ?: 0

    /** Deletes every saved route. */
    @Synchronized
    fun clear() {
        dir.listFiles { f -> f.isFile && f.name.endsWith(SUFFIX) }?.forEach { it.delete() }
    }

    companion object {
        private const val SUFFIX = ".json"

        private var instance: Pair<Context, FileRouteStore>? = null

        /** The app's one route store. */
        // Kept per Application object, so a new Application (each Robolectric test makes one) gets its own.
        fun shared(context: Context): FileRouteStore = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { it.first === app }?.second
                ?: FileRouteStore(File(app.filesDir, "routes")).also { instance = app to it }
        }
    }
}
