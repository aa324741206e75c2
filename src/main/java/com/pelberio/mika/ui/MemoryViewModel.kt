package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.knowledge.AppKnowledgeDraft
import com.pelberio.mika.core.knowledge.AppKnowledgeStage
import com.pelberio.mika.core.knowledge.FrontMatter
import com.pelberio.mika.core.knowledge.Skill
import com.pelberio.mika.core.memory.Change
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.memory.MemoryStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/** The memory screen's tabs, in the order the segmented control shows them. */
enum class Segment { Memories, Skills, Pending }

/** One memory as the screen shows it; [replaces] is the text a draft would replace. */
data class Row(
    val id: String,
    val kind: MemoryKind,
    val content: String,
    val keywords: List<String>,
    val pinned: Boolean,
    val source: String,
    val replaces: String?,
)

/** The skills panel: installed [skills], skill [drafts], and app knowledge not yet archived. */
data class SkillsUi(
    val skills: List<Skill> = emptyList(),
    val drafts: List<Skill> = emptyList(),
    val appKnowledge: List<AppKnowledgeDraft> = emptyList(),
)

/**
 * The memory screen's state and actions over [runtime]. Every action updates [ui] at once;
 * changes made elsewhere (the agent learning, the switches) arrive through [scope].
 */
class MemoryViewModel(
    private val runtime: MemoryRuntime,
    scope: CoroutineScope,
) {
    private val store get() = runtime.store
    private var segment = Segment.Memories
    private var query = ""
    private var message: String? = null
    private var clearStage = 0
    private var lastUndo: String? = null
    private val _ui = MutableStateFlow(build())
    private val _forgotten = MutableStateFlow<String?>(null)

    /** What the screen shows. */
    val ui: StateFlow<MemoryUi> = _ui

    /** The text of the memory just forgotten, while [undo] can still bring it back. */
    val forgotten: StateFlow<String?> = _forgotten

    init {
        scope.launch { combine(runtime.store.items, runtime.switches) { _, _ -> }.collect { refresh() } }
    }

    /** Shows another tab. */
    fun select(segment: Segment) = update { this.segment = segment }

    /** Filters the memories by [query] (content or keywords). */
    fun search(query: String) = update { this.query = query }

    /** Adds a memory the user typed. */
    fun add(kind: MemoryKind, content: String, keywords: List<String>) = update {
        if (content.isNotBlank()) done(store.add(kind, content, keywords))
    }

    /** Changes a memory's text and keywords. */
    fun edit(id: String, content: String, keywords: List<String>) = update {
        if (content.isNotBlank()) store.update(id, content, keywords)?.let(::done)
    }

    /** Pins or unpins a memory. */
    fun setPinned(id: String, pinned: Boolean) = update {
        store.setPinned(id, pinned)?.let(::done)
    }

    /** Forgets a memory; [undo] brings it back. */
    fun delete(id: String) = update {
        store.forget(id)?.let(::done)
    }

    /** Reverts the last change made here; false when there is none. */
    fun undo(): Boolean {
        val token = lastUndo ?: return false
        lastUndo = null
        _forgotten.value = null
        return store.undo(token).also { refresh() }
    }

    /** Accepts a memory draft. */
    fun approve(id: String) = update { store.approve(id) }

    /** Drops a memory draft. */
    fun reject(id: String) = update { store.reject(id) }

    /** Turns memory use on or off. */
    fun setUse(on: Boolean) = update { runtime.setSwitches(runtime.switches.value.copy(use = on)) }

    /** Turns learning on or off. */
    fun setLearn(on: Boolean) = update { runtime.setSwitches(runtime.switches.value.copy(learn = on)) }

    /**
     * Clearing all memory: the first call asks (stage 1), [confirmClear] asks again (stage 2),
     * and a call at stage 2 clears.
     */
    fun clearAll() = update {
        if (clearStage == 2) {
            store.clear()
            lastUndo = null
            _forgotten.value = null
            clearStage = 0
        } else if (clearStage == 0) {
            clearStage = 1
        }
    }

    /** The first question was answered yes. */
    fun confirmClear() = update { if (clearStage == 1) clearStage = 2 }

    /** Clearing was called off. */
    fun cancelClear() = update { clearStage = 0 }

    /** The message was read. */
    fun dismissMessage() = update { message = null }

    /** Shows a skill's text. */
    fun openSkill(skill: Skill) = update {
        message = runtime.skills.read("${skill.kind}:${skill.name}")?.let { FrontMatter.parse(it).second.trim() }
    }

    /** Shows a skill draft's text. */
    fun openSkillDraft(name: String) = update {
        message = runtime.skills.readDraft(name)?.let { FrontMatter.parse(it).second.trim() }
    }

    /** Installs a skill draft. */
    fun approveSkill(name: String) = update { runtime.skills.approveDraft(name) }

    /** Drops a skill draft. */
    fun rejectSkill(name: String) = update { runtime.skills.rejectDraft(name) }

    /** Shows app knowledge's text. */
    fun openAppKnowledge(draft: AppKnowledgeDraft) = update {
        message = FrontMatter.parse(draft.markdown).second.trim()
    }

    /** Puts an app knowledge draft on trial; a stale draft is archived and said so. */
    fun approveAppKnowledge(id: String) = update {
        if (!runtime.appKnowledge.approve(id)) message = tr(R.string.memory_draft_stale)
    }

    /** Sets app knowledge aside, in whatever stage it is. */
    fun rejectAppKnowledge(id: String) = update { runtime.appKnowledge.reject(id) }

    // Only the latest change can be undone; a forget also says what it forgot.
    private fun done(change: Change) {
        lastUndo = change.undoToken
        _forgotten.value = (change as? Change.Forgot)?.before?.content
    }

    private fun update(action: () -> Unit) {
        action()

        refresh()
    }

    private fun refresh() {
        _ui.value = build()
    }

    private fun build(): MemoryUi {
        val items = store.items.value
        val byId = items.associateBy { it.id }
        val needle = query.trim().lowercase()
        val rows = items.filter { !it.pending }
            .filter { item ->
                needle.isEmpty() || item.content.lowercase().contains(needle) ||
                    item.keywords.any { it.lowercase().contains(needle) }
            }
            .sortedWith(compareByDescending<MemoryItem> { it.pinned }.thenByDescending { it.updatedAt })
            .map { row(it, byId) }
        return MemoryUi(
            segment = segment,
            query = query,
            pending = items.filter { it.pending }.map { row(it, byId) },
            rows = rows,
            brokenNotice = if (store.broken) tr(R.string.memory_broken_title) else null,
            switches = runtime.switches.value,
            message = message,
            clearStage = clearStage,
            skills = SkillsUi(
                skills = runtime.skills.list(),
                drafts = runtime.skills.drafts(),
                appKnowledge = runtime.appKnowledge.all()
                    .filter { it.stage != AppKnowledgeStage.Archived }
                    .sortedWith(compareBy<AppKnowledgeDraft> { it.appName }.thenByDescending { it.createdAt }),
            ),
        )
    }

    private fun row(item: MemoryItem, byId: Map<String, MemoryItem>) = Row(
        id = item.id,
        kind = item.kind,
        content = item.content,
        keywords = item.keywords,
        pinned = item.pinned,
        source = when (item.source) {
            MemoryStore.SOURCE_USER -> tr(R.string.memory_source_user)
            "" -> tr(R.string.memory_source_learned)
            else -> tr(R.string.memory_source_from, item.source)
        },
        replaces = item.replaces?.let { byId[it]?.content },
    )
}
