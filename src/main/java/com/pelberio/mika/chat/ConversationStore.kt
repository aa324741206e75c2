package com.pelberio.mika.chat

import android.content.Context
import com.pelberio.mika.ui.ChatCopy
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The conversations and which one the chat has open, kept in one JSON file under filesDir so the
 * list, the titles and the open conversation survive a restart.
 *
 * One instance per process ([shared]); callers that read several values together lock on it.
 */
class ConversationStore internal constructor(context: Context) {

    /** One goal of a conversation and what its run left behind. */
    @Serializable
    data class Turn(
        /** The task run's key; a turn is recorded once per run. */
        val key: String,
        val userText: String,
        val runId: String? = null,
        /** The run record the answer was read from. */
        val sourceRunId: String? = null,
        /** The answer, failure reason or cancel note; empty while the run is live. */
        val outcome: String = "",
        /** "running", "done", "failed" or "cancelled". */
        val status: String = STATUS_RUNNING,
        val steers: List<String> = emptyList(),
        /** The reply given before each steer, when the run finished that part. */
        val finishedReplies: List<String> = emptyList(),
        /** The partial reply a steer interrupted. */
        val interruptedReplies: List<String> = emptyList(),
        /** Memory texts the run was given. */
        val memories: List<String> = emptyList(),
        val atMs: Long = 0L,
    )

    @Serializable
    private data class Conversation(val id: String, val turns: List<Turn> = emptyList(), val updatedMs: Long = 0L)

    @Serializable
    private data class Saved(
        val conversations: List<Conversation> = emptyList(),
        val selected: String? = null,
        val generation: Long = 0L,
    )

    private val file = File(context.filesDir, "conversations.json")
    private val json = Json { ignoreUnknownKeys = true }
    private var saved: Saved = load()

    private val _changes = MutableStateFlow(0)

    /** Bumped on every write, so the drawer and the chat know to read again. */
    val changes: StateFlow<Int> = _changes

    /** Conversation ids, most recently updated first; conversations without turns are left out. */
    @Synchronized
    fun list(): List<String> =
        saved.conversations.filter { it.turns.isNotEmpty() }.sortedByDescending { it.updatedMs }.map { it.id }

    /** The title shown for [id]: the first goal's plain first line. */
    @Synchronized
    fun title(id: String): String =
        find(id)?.turns?.firstOrNull { it.userText.isNotBlank() }?.let { ChatCopy.plainTitle(it.userText) }.orEmpty()

    /** The turns of [id], oldest first. */
    @Synchronized
    fun turns(id: String): List<Turn> = find(id)?.turns.orEmpty()

    /** Every turn with its conversation id, newest first. */
    @Synchronized
    fun allTurns(): List<Pair<String, Turn>> =
        saved.conversations.flatMap { c -> c.turns.map { c.id to it } }.sortedByDescending { it.second.atMs }

    /** The conversation the chat has open; its id is null for a new, still empty one. */
    @Synchronized
    fun currentChat(): CurrentChat.Open = CurrentChat.Open(saved.selected)

    /** Changes whenever another conversation is selected, including a fresh new one. */
    @Synchronized
    fun selectionToken(): String = "${saved.generation}:${saved.selected.orEmpty()}"

    /** Selects [id] (null: a new, empty conversation). */
    @Synchronized
    fun select(id: String?) {
        write(saved.copy(selected = id, generation = saved.generation + 1))
    }

    /** A fresh conversation id. */
    fun newId(): String = UUID.randomUUID().toString()

    /** Adds the turn for [turn]'s run to [conversation], or replaces the one recorded before. */
    @Synchronized
    fun record(conversation: String, turn: Turn) {
        val now = System.currentTimeMillis()
        val old = find(conversation)
        val turns = old?.turns.orEmpty()
        val index = turns.indexOfFirst { it.key == turn.key }
        // A rewrite keeps the turn's place and first time, so the order of goals never changes.
        val next = if (index >= 0) {
            turns.toMutableList().also { it[index] = turn.copy(atMs = turns[index].atMs) }
        } else {
            turns + turn.copy(atMs = if (turn.atMs > 0) turn.atMs else now)
        }
        if (old != null && next == turns) return
        val updated = Conversation(conversation, next, now)
        write(saved.copy(conversations = saved.conversations.filterNot { it.id == conversation } + updated))
    }

    private fun find(id: String) = saved.conversations.firstOrNull { it.id == id }

    private fun load(): Saved =
        runCatching { json.decodeFromString(Saved.serializer(), file.readText()) }.getOrDefault(Saved())

    private fun write(next: Saved) {
        saved = next
        // Written through a temporary file so a crash mid-write cannot lose every conversation.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(Saved.serializer(), next))
        tmp.renameTo(file)
        _changes.value += 1
    }

    companion object {
        const val STATUS_RUNNING = "running"
        const val STATUS_DONE = "done"
        const val STATUS_FAILED = "failed"
        const val STATUS_CANCELLED = "cancelled"

        @Volatile private var instance: ConversationStore? = null

        /** The process-wide store. */
        fun shared(context: Context): ConversationStore =
            // Keyed on filesDir too, so a new application (as each test makes) gets its own store.
            instance?.takeIf { it.file.parentFile == context.filesDir } ?: synchronized(this) {
                instance?.takeIf { it.file.parentFile == context.filesDir }
                    ?: ConversationStore(context.applicationContext).also { instance = it }
            }
    }
}
