package com.pelberio.mika.memory

import com.pelberio.mika.core.memory.Change
import com.pelberio.mika.core.memory.MemoryBlock
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryKind
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File
import java.util.UUID

/**
 * The memories, kept as one JSON file. Every change returns a [Change] whose undo token
 * [undo] accepts. A file that fails to decode is moved aside and [broken] is set, so the screen
 * can say the old memories could not be read.
 */
class MemoryStore(private val file: File) {
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(MemoryItem.serializer())
    private val undoable = LinkedHashMap<String, Change>()
    // Declared before _items, whose load() may set it.
    /** True when the stored file could not be read at start. */
    var broken: Boolean = false
        private set

    private val _items = MutableStateFlow(load())

    /** Every memory, drafts included. */
    val items: StateFlow<List<MemoryItem>> = _items

    /** Adds a memory; [pending] makes it a draft waiting for approval. */
    @Synchronized
    fun add(
        kind: MemoryKind,
        content: String,
        keywords: List<String> = emptyList(),
        source: String = SOURCE_USER,
        pending: Boolean = false,
        replaces: String? = null,
    ): Change.Added {
        val item = MemoryItem(
            id = UUID.randomUUID().toString(),
            kind = kind,
            content = content.trim(),
            keywords = keywords,
            source = source,
            pending = pending,
            replaces = replaces,
            updatedAt = System.currentTimeMillis(),
        )
        write(_items.value + item)
        return remember(Change.Added(item, token()))
    }

    /** Changes a memory's text and keywords. */
    @Synchronized
    fun update(id: String, content: String, keywords: List<String>): Change.Updated? =
        change(id) { it.copy(content = content.trim(), keywords = keywords, updatedAt = System.currentTimeMillis()) }

    /** Pins or unpins a memory; pinned memories always go into the prompt. */
    @Synchronized
    fun setPinned(id: String, pinned: Boolean): Change.Updated? = change(id) { it.copy(pinned = pinned) }

    /** Removes a memory; the returned change can bring it back. */
    @Synchronized
    fun forget(id: String): Change.Forgot? {
        val before = _items.value.firstOrNull { it.id == id } ?: return null
        write(_items.value.filterNot { it.id == id })
        return remember(Change.Forgot(before, token()))
    }

    /** Reverts the change with [undoToken]; false when the token is unknown or already used. */
    @Synchronized
    fun undo(undoToken: String): Boolean {
        val change = undoable.remove(undoToken) ?: return false
        val rows = _items.value
        write(
            when (change) {
                is Change.Added -> rows.filterNot { it.id == change.item.id }
                is Change.Updated -> rows.map { if (it.id == change.before.id) change.before else it }
                // Put back at its old place in the list when possible.
                is Change.Forgot -> if (rows.any { it.id == change.before.id }) rows else rows + change.before
            },
        )
        return true
    }

    /** Accepts a draft; a draft that replaces another memory removes that one. */
    @Synchronized
    fun approve(id: String): Boolean {
        val draft = _items.value.firstOrNull { it.id == id && it.pending } ?: return false
        write(
            _items.value.filterNot { it.id == draft.replaces }
                .map { if (it.id == id) it.copy(pending = false, replaces = null) else it },
        )
        return true
    }

    /** Drops a draft. */
    @Synchronized
    fun reject(id: String): Boolean {
        if (_items.value.none { it.id == id && it.pending }) return false
        write(_items.value.filterNot { it.id == id })
        return true
    }

    /** Removes every memory and every undo; there is no way back. */
    @Synchronized
    fun clear() {
        undoable.clear()
        write(emptyList())
    }

    /**
     * The memories for a task: pinned ones always, then those whose keywords or words occur in
     * [task], at most [limit] in all. Drafts never go in.
     */
    fun block(task: String, limit: Int = 20): MemoryBlock {
        val text = task.lowercase()
        val words = text.split(Regex("\\W+")).filter { it.length > 1 }.toSet()
        val active = _items.value.filter { !it.pending }
        val relevant = active.filter { item ->
            item.keywords.any { it.isNotBlank() && text.contains(it.lowercase()) } ||
                item.content.lowercase().split(Regex("\\W+")).any { it.length > 3 && it in words }
        }
        // Procedures and preferences shape how the task is done, so they go in without a match.
        val chosen = (active.filter { it.pinned } + relevant + active.filter { it.kind != MemoryKind.fact })
            .distinctBy { it.id }.take(limit)
        if (chosen.isEmpty()) return MemoryBlock(null, emptyList())
        val message = chosen.joinToString("\n", prefix = "What you remember about the user:\n") {
            "- [${it.kind}] ${it.content}"
        }
        return MemoryBlock(message, chosen.map { it.id })
    }

    private fun change(id: String, edit: (MemoryItem) -> MemoryItem): Change.Updated? {
        val before = _items.value.firstOrNull { it.id == id } ?: return null
        val after = edit(before)
        write(_items.value.map { if (it.id == id) after else it })
        return remember(Change.Updated(after, before, token()))
    }

    private fun <T : Change> remember(change: T): T {
        undoable[change.undoToken] = change
        // Only recent changes stay undoable.
        while (undoable.size > MAX_UNDO) undoable.remove(undoable.keys.first())
        return change
    }

    private fun token() = UUID.randomUUID().toString()

    private fun write(rows: List<MemoryItem>) {
        file.parentFile?.mkdirs()
        val staged = File(file.parentFile, file.name + ".tmp")
        staged.writeText(json.encodeToString(serializer, rows))
        if (!staged.renameTo(file)) {
            file.writeText(staged.readText()); staged.delete()
        }
        _items.value = rows
    }

    private fun load(): List<MemoryItem> {
        if (!file.exists()) return emptyList()
        return runCatching { json.decodeFromString(serializer, file.readText()) }.getOrElse {
            // Kept aside rather than overwritten, so nothing is lost for good.
            file.renameTo(File(file.parentFile, file.name + ".broken"))
            broken = true
            emptyList()
        }
    }

    companion object {
        /** The source of a memory the user typed in. */
        const val SOURCE_USER = "user"
        private const val MAX_UNDO = 50
    }
}
