/*
 * Exposes task runs tagged with a Kelvin owner through the KelvinLocalTasks interface. Live runs
 * in app.taskState become RemoteTask snapshots; when a run ends, its id, conversation, goal,
 * status and recent events are written as JSON to private preferences keyed by a digest of the
 * owner, and current, get and events fall back to that record once no live run matches. The same
 * preferences map each conversation digest to its owner digest, or to "mixed" once two owners have
 * claimed it. Public methods mostly synchronize on the mirror, and registered locks
 * app.conversations before the mirror.
 */
package com.pelberio.mika.task

import android.content.Context
import com.pelberio.mika.MikaApp
import com.pelberio.mika.chat.CurrentChat
import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.kelvin.KelvinChatMessage
import com.pelberio.mika.core.kelvin.KelvinChatView
import com.pelberio.mika.core.kelvin.KelvinLocalTasks
import com.pelberio.mika.core.kelvin.KelvinTaskEvent
import com.pelberio.mika.core.kelvin.KelvinTaskProtocol
import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.remote.RemoteTask
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.kelvin.KelvinTaskLedgerDb
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.ui.ToolLabels
import org.json.JSONArray
import org.json.JSONObject

/** Mirrors Kelvin-owned task runs and their conversations for [KelvinLocalTasks]. */
class KelvinTaskMirror(context: Context) : KelvinLocalTasks {
    private val app = context.applicationContext as MikaApp
    /**
     * Holds two kinds of key: an owner digest maps to that owner's last ended task as JSON, and
     * "conversation:" plus a conversation digest maps to an owner digest or "mixed".
     */
    private val prefs = context.getSharedPreferences("kelvin-task-mirror", Context.MODE_PRIVATE)
    private val ledger by lazy { KelvinTaskLedgerDb(context) }
    /**
     * Records which question ids have been answered, so one question is answered at most once;
     * ended clears the entry for a task.
     */
    private val answered = RemoteQuestionClaims()
    private val toolLabels by lazy { ToolLabels(knownTools()) }
    private val runRecords by lazy { RunStore(app) }
    /**
     * The access-order flag (true) makes this an LRU map, and removeEldestEntry keeps it at 30 run
     * ids. Only non-empty activity lists are stored, so empty results are read again on each view.
     */
    private val historyActivityCache = object : LinkedHashMap<String, List<RunEvent.Activity>>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<RunEvent.Activity>>?): Boolean = size > 30
    }

    fun registered(run: TaskRun): Unit = synchronized(app.conversations) {
        synchronized(this) {
            val owner = run.kelvinOwner ?: return
            val stored = prefs.getString(conversationPreference(run.conversationId), null)
            val saved = stored == preference(owner) || ledger.ownsConversation(owner, run.conversationId)
            // Ownership is dropped in two cases: the conversation is already recorded for a
            // different owner, or it is not recorded for this owner but already has turns. Only
            // the first case marks the conversation "mixed", and ownsConversation then refuses it
            // for every owner.
            if (stored != null && stored != preference(owner) || !saved && app.conversations.turns(run.conversationId).isNotEmpty()) {
                if (stored != null && stored != preference(owner)) prefs.edit().putString(conversationPreference(run.conversationId), "mixed").commit()
                run.kelvinOwner = null
                return
            }
            prefs.edit().putString(conversationPreference(run.conversationId), preference(owner)).commit()
        }
    }

    fun ownerOfRemote(id: String): String? = ledger.task(id)?.owner

    private fun preference(owner: String): String = KelvinTaskProtocol.digest(owner)
    private fun conversationPreference(conversation: String): String = "conversation:${KelvinTaskProtocol.digest(conversation)}"
    /**
     * The external id wins over the run key, so ids handed out here match later lookups by live().
     */
    private fun taskId(run: TaskRun) = run.mcpExternalId ?: run.key
    private fun live(owner: String, id: String): TaskRun? = app.taskState.runs.value.firstOrNull {
        it.kelvinOwner == owner && taskId(it) == id
    }

    private fun liveTask(run: TaskRun): RemoteTask {
        val state = run.state.value
        val ask = run.activeAsk?.takeIf { it.kind == Delivery.Ask.Kind.Input }
        // A question id is exposed only if the state is still the same object and the input ask's
        // text equals the waiting prompt. This keeps an ask from a different wait from being
        // paired with this state.
        val askId = if (state is TaskState.WaitingInput && run.state.value === state && ask?.text == state.prompt) ask?.askId else null
        return RemoteTask(taskId(run), run.conversationId, run.goal, 0L, state, questionId = askId,
            resumable = state is TaskState.Held && run.canResumeRemote(state))
    }

    /**
     * The last matching run in the list wins; the saved record is used only when no live run has
     * this owner.
     */
    @Synchronized
    override fun current(owner: String): RemoteTask? =
        app.taskState.runs.value.lastOrNull { it.kelvinOwner == owner }?.let(::liveTask) ?: saved(owner)

    /**
     * The saved record answers only when its stored id equals the requested id.
     */
    @Synchronized
    override fun get(owner: String, id: String): RemoteTask? =
        live(owner, id)?.let(::liveTask) ?: saved(owner)?.takeIf { it.id == id }

    @Synchronized
    override fun ownsConversation(owner: String, conversation: String): Boolean {
        val stored = prefs.getString(conversationPreference(conversation), null)
        // A "mixed" marker or another owner's digest overrides every other source. Otherwise a
        // live run, the saved record, the stored digest or the ledger is each enough to grant
        // ownership.
        if (stored == "mixed" || stored != null && stored != preference(owner)) return false
        return app.taskState.runs.value.any { it.kelvinOwner == owner && it.conversationId == conversation } ||
            saved(owner)?.conversation == conversation ||
            stored == preference(owner) || ledger.ownsConversation(owner, conversation)
    }

    override fun selectionToken(): String = app.conversations.selectionToken()
    override fun newConversation(owner: String): Boolean {
        val before = app.conversations.selectionToken()
        app.chat.newConversation()
        // Success means the selection token changed, that is, a different conversation became
        // selected.
        return app.conversations.selectionToken() != before
    }

    @Synchronized
    override fun view(owner: String): KelvinChatView {
        val conversations = app.conversations
        val token = conversations.selectionToken()
        // The status is "empty" with no open chat or no chat id, and "unavailable" when another
        // owner holds the conversation.
        val conversation = conversations.currentChat() as? CurrentChat.Open ?: return KelvinChatView("empty", token)
        val id = conversation.id ?: return KelvinChatView("empty", token)
        if (!ownsConversation(owner, id)) return KelvinChatView("unavailable", token)
        val allTurns = conversations.turns(id)
        // Only the last 30 turns are shown. turnOmitted keeps message ids keyed by absolute turn
        // index: with 45 turns, 15 are omitted and the first shown turn uses the prefix "15:".
        val turns = allTurns.takeLast(30)
        val turnOmitted = allTurns.size - turns.size
        val allMessages = mutableListOf<KelvinChatMessage>()
        val omittedActivityRuns = turns.withIndex().map { (turnIndex, turn) ->
            allMessages.add("${turnOmitted + turnIndex}:goal", "user", turn.userText)
            val activityRun = turn.runId
            val activitySource = activityRun?.let {
                // Activity comes from the cache, or else from the last 50 activity events in the
                // run store; a failed read yields an empty list.
                historyActivityCache[it] ?: runCatching { runRecords.events(it).filterIsInstance<RunEvent.Activity>().takeLast(50) }
                    .getOrDefault(emptyList())
                    .also { value -> if (value.isNotEmpty()) historyActivityCache[it] = value }
            }.orEmpty()
            // Activity counts as omitted when the list reached the 50 cap, or when the run has no
            // activity and no stored summary.
            val omittedActivity = activitySource.size >= 50 ||
                activityRun != null && activitySource.isEmpty() && runRecords.summary(activityRun) == null
            activitySource
                .forEachIndexed { index, activity ->
                    allMessages.add("${turnOmitted + turnIndex}:activity$index", "activity", mirrorActivityText(activity, toolLabels::label))
                }
            // Each steer is preceded by the reply it interrupted. A blank finished reply falls
            // back to the interrupted reply, and blank texts are skipped by add.
            turn.steers.forEachIndexed { index, steer ->
                val answer = (turn.finishedReplies.getOrNull(index) ?: "").ifBlank { turn.interruptedReplies.getOrNull(index) ?: "" }
                allMessages.add("${turnOmitted + turnIndex}:reply$index", "assistant", answer)
                allMessages.add("${turnOmitted + turnIndex}:steer$index", "user", steer)
            }
            allMessages.add("${turnOmitted + turnIndex}:answer", "assistant", turn.outcome)
            omittedActivity
        }.any { it }
        // The walk runs newest first over at most 50 messages and skips any message that would
        // push the running total past 64,000 characters. Skipped text still adds to the total, so
        // every older message is dropped too. With sizes 60,000, 5,000 and 1,000, the first is
        // kept, the total reaches 65,000, and the last two are dropped. The result is reversed
        // back to chronological order.
        val messages = allMessages.asReversed().take(50).fold(
            mutableListOf<KelvinChatMessage>() to 0,
        ) { (accepted, size), message ->
            if (size + message.text.length > 64_000) return@fold accepted to size + message.text.length
            accepted.also { it.add(message) } to size + message.text.length
        }.first.asReversed()
        val truncated = turnOmitted > 0 || omittedActivityRuns || messages.size < allMessages.size ||
            turns.any { turn -> turn.userText.length > 4_000 || turn.outcome.length > 4_000 || turn.steers.any { it.length > 4_000 } }
        val liveRun = app.taskState.runs.value.lastOrNull {
            it.kelvinOwner == owner && it.conversationId == id
        }
        // A finished live run is hidden when its run id matches the last shown turn's run, since
        // that turn already carries its outcome.
        val liveSuppressed = liveRun?.state?.value is TaskState.Terminal && liveRun.runId.value != null &&
            liveRun.runId.value == turns.lastOrNull()?.runId
        return KelvinChatView("open", token, id, messages, truncated, liveRun?.takeUnless { liveSuppressed }?.let(::liveTask))
    }

    /** Adds a redacted, length-capped message unless its text is blank. */
    private fun MutableList<KelvinChatMessage>.add(id: String, role: String, text: String) {
        // Redaction runs before the 4,000-character cut.
        if (text.isNotBlank()) add(KelvinChatMessage(id, role, Redactor.text(text).take(4_000)))
    }

    @Synchronized
    override fun events(owner: String, id: String): List<KelvinTaskEvent> {
        val live = live(owner, id)
        val timeline = live?.kelvinTimeline() ?: return savedEvents(owner, id)
        return timeline.mapIndexed { index, entry ->
            entry.activity?.let {
                // A kind must be a lowercase identifier of at most 32 characters, or it becomes
                // "action"; a failed activity is reported as "failed" whatever its kind. Entries
                // without activity become user messages capped at 1,000 characters.
                val safeKind = it.kind.takeIf { kind -> Regex("[a-z][a-z0-9_]{0,31}").matches(kind) } ?: "action"
                KelvinTaskEvent(index, if (it.failed) "failed" else safeKind, mirrorActivityText(it, toolLabels::label))
            } ?: KelvinTaskEvent(index, "user_message", Redactor.text(entry.text.orEmpty()).take(1_000))
        }.takeLast(50)
    }

    @Synchronized override fun steer(owner: String, id: String, text: String): Boolean = live(owner, id)?.steerRemote(text) != null
    override fun answer(owner: String, id: String, text: String, questionId: String): Boolean = synchronized(this) {
        val run = live(owner, id) ?: return false
        val waiting = run.state.value as? TaskState.WaitingInput ?: return false
        val ask = run.activeAsk?.takeIf { it.kind == Delivery.Ask.Kind.Input } ?: return false
        // The identity check confirms the state has not changed since it was read. The claim must
        // succeed before text is delivered, so a repeated or mismatched question id returns false.
        if (run.state.value !== waiting || !answered.claim(id, waiting, ask.askId, questionId)) return false
        run.answer(text, { }, questionId)
        true
    }
    override fun cancel(owner: String, id: String): Boolean = synchronized(this) {
        val run = live(owner, id) ?: return false
        // Returns true once cancellation is requested through TaskService by run key, not once the
        // run has stopped.
        if (run.state.value is TaskState.Terminal) return false
        TaskService.cancel(app, run.key)
        true
    }
    @Synchronized override fun resume(owner: String, id: String): Boolean = live(owner, id)?.resumeRemote() == true

    @Synchronized
    fun ended(run: TaskRun) {
        // events() reads the live timeline only while the run is still in app.taskState. Otherwise
        // it falls back to the saved record, which is empty unless that record has the same id.
        val owner = run.kelvinOwner ?: return
        val state = run.state.value as? TaskState.Terminal ?: return
        val id = taskId(run)
        val events = events(owner, id)
        val value = JSONObject().put("id", id).put("conversation", run.conversationId).put("goal", run.goal)
            .put("events", JSONArray().also { array ->
                events.forEach { array.put(JSONObject().put("seq", it.seq).put("kind", it.kind).put("text", it.text)) }
            })
        // Only Succeeded and Failed carry a detail text; Cancelled stores status alone.
        when (state) {
            is TaskState.Succeeded -> value.put("status", "done").put("detail", state.answer)
            is TaskState.Failed -> value.put("status", "failed").put("detail", state.reason)
            TaskState.Cancelled -> value.put("status", "cancelled")
        }
        // Each owner keeps a single saved task, and a new ended run overwrites the previous one.
        prefs.edit().putString(preference(owner), value.toString()).commit()
        answered.forget(id)
    }

    /**
     * Events are returned only for the matching id, at most 50, with seq defaulting to the array
     * index. Malformed JSON gives an empty list.
     */
    private fun savedEvents(owner: String, id: String): List<KelvinTaskEvent> = runCatching {
        val saved = prefs.getString(preference(owner), null) ?: return emptyList()
        val value = JSONObject(saved)
        if (value.optString("id") != id) return emptyList()
        val array = value.optJSONArray("events") ?: return emptyList()
        (0 until minOf(array.length(), 50)).mapNotNull { index ->
            array.optJSONObject(index)?.let {
                KelvinTaskEvent(it.optInt("seq", index), it.optString("kind", "action"), it.optString("text").take(1_000))
            }
        }
    }.getOrDefault(emptyList())

    private fun saved(owner: String): RemoteTask? = runCatching {
        val value = JSONObject(prefs.getString(preference(owner), null) ?: return null)
        // An unknown status gives null. The restored states carry only the detail text, and a
        // failure is always rebuilt with FailKind.Environment.
        val state: TaskState = when (value.getString("status")) {
            "done" -> TaskState.Succeeded(value.optString("detail"), false, null, null, null, false)
            "failed" -> TaskState.Failed(value.optString("detail"), FailKind.Environment)
            "cancelled" -> TaskState.Cancelled
            else -> return null
        }
        // getString throws on a missing key, and runCatching turns that into null.
        RemoteTask(value.getString("id"), value.getString("conversation"), value.getString("goal"), 0L, state)
    }.getOrNull()
}
