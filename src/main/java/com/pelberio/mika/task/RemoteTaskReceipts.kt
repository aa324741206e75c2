package com.pelberio.mika.task

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.remote.RemoteSteer
import com.pelberio.mika.core.remote.RemoteTask
import com.pelberio.mika.core.remote.RemoteTaskError
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The remote tasks' receipts in SQLite, so a task's outcome can still be answered after its run
 * ended and after a restart. A receipt is inserted before its run starts, claimed once when the
 * run begins, and finished once with the run's end state.
 */
class RemoteTaskReceipts(context: Context) : SQLiteOpenHelper(context, "remote-tasks.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE receipts(id TEXT PRIMARY KEY,conversation TEXT NOT NULL,goal TEXT NOT NULL," +
                "created_at INTEGER NOT NULL,generated INTEGER NOT NULL,claimed INTEGER NOT NULL DEFAULT 0," +
                "status TEXT,detail TEXT,kind TEXT,steers TEXT)",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** The receipt of [id] as stored (state null until it is finished). */
    @Synchronized
    fun find(id: String): RemoteTask? = query("id=?", arrayOf(id), null).firstOrNull()

    /**
     * The receipt of a repeated request: [id] with the same goal and conversation (a null
     * conversation matches one that was generated for it). Throws CONFLICT when the id was used
     * for other content, so a request id never starts two different tasks.
     */
    @Synchronized
    fun find(id: String, goal: String, conversation: String?): RemoteTask? {
        val row = readableDatabase.rawQuery("SELECT goal,conversation,generated FROM receipts WHERE id=?", arrayOf(id)).use {
            if (!it.moveToFirst()) return null
            Triple(it.getString(0), it.getString(1), it.getInt(2) == 1)
        }
        val same = row.first == goal && (if (conversation == null) row.third else row.second == conversation)
        if (!same) throw RemoteTaskError.General(RemoteTaskError.Code.CONFLICT, "request_id $id was already used for a different task")
        return find(id)
    }

    @Synchronized
    fun insert(task: RemoteTask, generatedConversation: Boolean) {
        writableDatabase.insertOrThrow("receipts", null, ContentValues().apply {
            put("id", task.id)
            put("conversation", task.conversation)
            put("goal", task.goal)
            put("created_at", task.createdAtMs)
            put("generated", if (generatedConversation) 1 else 0)
        })
    }

    /** Marks [id] as started; false when it was already claimed, finished or is unknown. */
    @Synchronized
    fun claimStart(id: String): Boolean = writableDatabase.update(
        "receipts",
        ContentValues().apply { put("claimed", 1) },
        "id=? AND claimed=0 AND status IS NULL",
        arrayOf(id),
    ) == 1

    /**
     * Records the end of [id]; the first end recorded is kept. With [onlyUnstarted] it applies only
     * to a receipt whose run was never claimed. True when this call recorded the end.
     */
    @Synchronized
    fun finish(id: String, end: TaskState, steers: List<RemoteSteer>, onlyUnstarted: Boolean = false): Boolean {
        val values = ContentValues().apply {
            when (end) {
                is TaskState.Succeeded -> { put("status", "done"); put("detail", end.answer) }
                is TaskState.Failed -> { put("status", "failed"); put("detail", end.reason); put("kind", end.kind.name) }
                else -> put("status", "cancelled")
            }
            put("steers", JsonArray(steers.map { buildJsonObject { put("id", it.messageId); put("state", it.state) } }).toString())
        }
        val where = if (onlyUnstarted) "id=? AND status IS NULL AND claimed=0" else "id=? AND status IS NULL"
        return writableDatabase.update("receipts", values, where, arrayOf(id)) == 1
    }

    /** Drops every receipt of [conversation]. */
    @Synchronized
    fun forget(conversation: String) {
        writableDatabase.delete("receipts", "conversation=?", arrayOf(conversation))
    }

    /** The newest [limit] receipts, newest first. */
    @Synchronized
    fun recent(limit: Int): List<RemoteTask> = query(null, null, limit)

    private fun query(where: String?, args: Array<String>?, limit: Int?): List<RemoteTask> =
        readableDatabase.query(
            "receipts",
            arrayOf("id", "conversation", "goal", "created_at", "status", "detail", "kind", "steers"),
            where, args, null, null, "created_at DESC", limit?.toString(),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.task()) } }

    private fun Cursor.task(): RemoteTask {
        val state: TaskState? = when (getString(4)) {
            "done" -> TaskState.Succeeded(getString(5).orEmpty(), false, null, null, null, false)
            "failed" -> TaskState.Failed(
                getString(5).orEmpty(),
                runCatching { FailKind.valueOf(getString(6)) }.getOrDefault(FailKind.Environment),
            )
            "cancelled" -> TaskState.Cancelled
            else -> null
        }
        val steers = getString(7)?.let { text ->
            Json.parseToJsonElement(text).jsonArray.map {
                RemoteSteer(it.jsonObject.getValue("id").jsonPrimitive.content, it.jsonObject.getValue("state").jsonPrimitive.content)
            }
        }.orEmpty()
        return RemoteTask(getString(0), getString(1), getString(2), getLong(3), state, steers)
    }
}
