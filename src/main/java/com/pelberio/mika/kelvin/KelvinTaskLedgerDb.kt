/*
 * Keeps task claims and operation receipts in two SQLite tables, and every public method is
 * synchronized on this helper. A task row is first inserted by reserve with no conversation, then
 * filled in by conversation; an operation row is likewise inserted by reserveOperation with no
 * response and completed by finishOperation. Both second steps fail unless exactly one row
 * matched, so the reserve call must come first.
 */
package com.pelberio.mika.kelvin

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelberio.mika.core.kelvin.KelvinTaskLedger

/** SQLite-backed task ledger. */
class KelvinTaskLedgerDb(context: Context) : SQLiteOpenHelper(
    context,
    "kelvin-phone-tasks.db",
    null,
    1,
), KelvinTaskLedger {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE tasks(id TEXT PRIMARY KEY,owner TEXT NOT NULL,fingerprint TEXT NOT NULL,conversation TEXT)",
        )
        db.execSQL(
            "CREATE TABLE operations(op_key TEXT PRIMARY KEY,fingerprint TEXT NOT NULL,response TEXT)",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Returns null when no row has this id; the conversation column is read as nullable because
     * reserve leaves it empty until conversation() runs.
     */
    @Synchronized override fun task(id: String): KelvinTaskLedger.Claim? = readableDatabase.rawQuery(
        "SELECT owner,fingerprint,conversation FROM tasks WHERE id=?",
        arrayOf(id),
    ).use { cursor ->
        if (cursor.moveToFirst()) {
            KelvinTaskLedger.Claim(
                cursor.getString(0),
                cursor.getString(1),
                if (cursor.isNull(2)) null else cursor.getString(2),
            )
        } else {
            null
        }
    }

    /**
     * insertOrThrow makes a second reserve for an existing id throw on the primary key instead of
     * replacing the claim.
     */
    @Synchronized override fun reserve(id: String, owner: String, fingerprint: String) {
        writableDatabase.insertOrThrow(
            "tasks",
            null,
            ContentValues().apply {
                put("id", id)
                put("owner", owner)
                put("fingerprint", fingerprint)
            },
        )
    }

    @Synchronized override fun conversation(id: String, conversation: String) {
        val changed = writableDatabase.update(
            "tasks",
            ContentValues().apply { put("conversation", conversation) },
            "id=?",
            arrayOf(id),
        )
        // Because id is the primary key, changed is 0 or 1, so this throws IllegalStateException
        // only when the id was never reserved.
        check(changed == 1)
    }

    /**
     * Passing moveToFirst to use yields true exactly when at least one row matched, and the cursor
     * is closed afterwards.
     */
    @Synchronized override fun ownsConversation(owner: String, conversation: String): Boolean =
        readableDatabase.rawQuery(
            "SELECT 1 FROM tasks WHERE owner=? AND conversation=? LIMIT 1",
            arrayOf(owner, conversation),
        ).use(android.database.Cursor::moveToFirst)

    /**
     * Returns an empty list when the owner has no tasks; without ORDER BY the id order is whatever
     * SQLite returns.
     */
    @Synchronized override fun taskIds(owner: String): List<String> = readableDatabase.rawQuery(
        "SELECT id FROM tasks WHERE owner=?",
        arrayOf(owner),
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    /**
     * A null response means the operation was reserved but finishOperation has not yet stored a
     * result.
     */
    @Synchronized override fun operation(key: String): KelvinTaskLedger.Receipt? =
        readableDatabase.rawQuery(
            "SELECT fingerprint,response FROM operations WHERE op_key=?",
            arrayOf(key),
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                KelvinTaskLedger.Receipt(
                    cursor.getString(0),
                    if (cursor.isNull(1)) null else cursor.getString(1),
                )
            } else {
                null
            }
        }

    /**
     * A repeated key throws on the primary key, so the same key cannot be reserved twice.
     */
    @Synchronized override fun reserveOperation(key: String, fingerprint: String) {
        writableDatabase.insertOrThrow(
            "operations",
            null,
            ContentValues().apply {
                put("op_key", key)
                put("fingerprint", fingerprint)
            },
        )
    }

    @Synchronized override fun finishOperation(key: String, response: String) {
        val changed = writableDatabase.update(
            "operations",
            ContentValues().apply { put("response", response) },
            "op_key=?",
            arrayOf(key),
        )
        // Throws when the key was never reserved; calling it again on a finished key succeeds and
        // overwrites the stored response.
        check(changed == 1)
    }
}
