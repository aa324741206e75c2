package com.pelberio.mika.cap.sandbox

import android.content.Context
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File

/**
 * The agent's sandbox: a private working folder under filesDir where tasks keep the files they
 * make. [prepare] creates it, [reset] empties it.
 */
class SandboxState private constructor(private val dir: File) {

    private val _status = MutableStateFlow(read())
    val status: StateFlow<SandboxStatus> = _status.asStateFlow()

    private fun read(): SandboxStatus =
        if (dir.isDirectory) SandboxStatus.Ready(dir.path) else SandboxStatus.NotPrepared

    /** Creates the folder; blocking, call off the main thread. */
    @Synchronized
    fun prepare() {
        _status.value = SandboxStatus.Installing
        _status.value = if (dir.isDirectory || dir.mkdirs()) SandboxStatus.Ready(dir.path)
        else SandboxStatus.Broken("cannot create ${dir.path}")
    }

    /** Deletes everything in the sandbox and creates it again empty. */
    @Synchronized
    fun reset() {
        dir.deleteRecursively()
        prepare()
    }

    companion object {
        @Volatile private var instance: SandboxState? = null

        /** The process-wide sandbox state. */
        fun get(context: Context): SandboxState =
            instance ?: synchronized(this) {
                instance ?: SandboxState(File(context.applicationContext.filesDir, "sandbox")).also { instance = it }
            }
    }
}
