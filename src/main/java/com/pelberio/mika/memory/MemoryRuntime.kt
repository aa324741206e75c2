package com.pelberio.mika.memory

import android.content.Context
import com.pelberio.mika.core.knowledge.AppKnowledgeDraftStore
import com.pelberio.mika.core.knowledge.SkillStore
import com.pelberio.mika.core.memory.MemoryBlock
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.knowledge.AppKnowledgeFiles
import com.pelberio.mika.knowledge.SkillFiles
import com.pelberio.mika.settings.MemorySwitches
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.File

/**
 * Everything the agent remembers, one per process: the memories, the switches, the skills and
 * the app knowledge drafts. The agent reads [block] into its prompt; the memory screen edits it.
 */
class MemoryRuntime(
    dir: File,
    private val prefs: android.content.SharedPreferences,
) {
    /** The memories. */
    val store = MemoryStore(File(dir, "memory/memories.json"))

    /** The skills `skill_read` reads, and the skill drafts. */
    val skills: SkillStore = SkillFiles(dir)

    /** What the agent learned about other apps, with its review stages. */
    val appKnowledge: AppKnowledgeDraftStore = AppKnowledgeFiles(dir)

    private val _switches = MutableStateFlow(
        MemorySwitches(prefs.getBoolean(KEY_USE, true), prefs.getBoolean(KEY_LEARN, true)),
    )

    /** Whether memories are used and learned. */
    val switches: StateFlow<MemorySwitches> = _switches

    private val _openRequest = MutableStateFlow<String?>(null)

    /** A pending request to show the memory screen (its skills), e.g. after the agent drafted a skill. */
    val openRequest: StateFlow<String?> = _openRequest

    /** Asks the app to open the memory screen; null withdraws the request. */
    fun requestOpen(request: String?) {
        _openRequest.value = request
    }

    /** Saves the switches. */
    fun setSwitches(switches: MemorySwitches) {
        prefs.edit().putBoolean(KEY_USE, switches.use).putBoolean(KEY_LEARN, switches.learn).apply()
        _switches.value = switches
    }

    /** The memories for a task's prompt; empty when memory use is off. */
    fun block(task: String): MemoryBlock =
        if (_switches.value.use) store.block(task) else MemoryBlock(null, emptyList())

    /** The texts of the memories with [ids] that still exist, for showing what a run used. */
    fun textsOf(ids: List<String>): List<String> {
        val byId = store.items.value.associateBy { it.id }
        return ids.mapNotNull { byId[it]?.content }
    }

    /**
     * Proposes a memory the agent learned; it waits as a draft for the user. Returns false
     * when learning is off.
     */
    fun learn(kind: MemoryKind, content: String, keywords: List<String>, source: String, replaces: String? = null): Boolean {
        if (!_switches.value.learn || content.isBlank()) return false
        store.add(kind, content, keywords, source, pending = true, replaces = replaces)
        return true
    }

    companion object {
        private const val KEY_USE = "use"
        private const val KEY_LEARN = "learn"

        private var shared: Pair<Context, MemoryRuntime>? = null

        /** The process-wide runtime, kept under the app's files directory. */
        // Kept per Application object, so a new Application (each Robolectric test makes one) gets its own.
        fun of(context: Context): MemoryRuntime = synchronized(this) {
            val app = context.applicationContext
            shared?.takeIf { it.first === app }?.second
                ?: MemoryRuntime(app.filesDir, app.getSharedPreferences("memory", Context.MODE_PRIVATE))
                    .also { shared = app to it }
        }
    }
}
