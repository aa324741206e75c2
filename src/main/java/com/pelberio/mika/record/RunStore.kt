package com.pelberio.mika.record

import android.content.Context
import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.record.RunEvent
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Every run's record under `filesDir/runs`: `<id>.events` holds one [RunEvent] per line, written
 * as the run goes, and `<id>.summary` the [RunSummary] written when it ends. Text is redacted
 * before it is written.
 */
class RunStore(context: Context) {
    private val dir = File(context.applicationContext.filesDir, "runs")

    /** Totals over the stored summaries, for the run statistics page. */
    val metrics: RunMetrics by lazy { RunMetrics(this) }

    /** Appends [event] to the record of run [id]. */
    fun append(id: String, event: RunEvent) = synchronized(LOCK) {
        dir.mkdirs()
        File(dir, "$id.events").appendText(json.encodeToString(RunEvent.serializer(), event.redacted()) + "\n")
    }

    /** Writes the summary of a run that ended. */
    fun finish(summary: RunSummary) = synchronized(LOCK) {
        dir.mkdirs()
        val clean = summary.copy(goal = Redactor.text(summary.goal), outcome = Redactor.text(summary.outcome))
        File(dir, "${summary.id}.summary").writeText(json.encodeToString(RunSummary.serializer(), clean))
    }

    /** The events of run [id] in order; empty when there is no record. Unreadable lines are skipped. */
    fun events(id: String): List<RunEvent> = synchronized(LOCK) {
        val file = File(dir, "$id.events").takeIf { it.isFile } ?: return emptyList()
        file.readLines().mapNotNull { line ->
            runCatching { json.decodeFromString(RunEvent.serializer(), line) }.getOrNull()
        }
    }

    /** The summary of run [id], null while it runs or when there is no record. */
    fun summary(id: String): RunSummary? = synchronized(LOCK) {
        val file = File(dir, "$id.summary").takeIf { it.isFile } ?: return null
        runCatching { json.decodeFromString(RunSummary.serializer(), file.readText()) }.getOrNull()
    }

    /** All summaries, newest first. */
    fun summaries(): List<RunSummary> = synchronized(LOCK) {
        dir.listFiles { f -> f.name.endsWith(".summary") }.orEmpty()
            .mapNotNull { f -> runCatching { json.decodeFromString(RunSummary.serializer(), f.readText()) }.getOrNull() }
            .sortedByDescending { it.startedAtMs }
    }

    private fun RunEvent.redacted(): RunEvent = when (this) {
        is RunEvent.State -> copy(detail = Redactor.text(detail))
        is RunEvent.Message -> copy(text = Redactor.text(text))
        is RunEvent.Activity -> copy(text = Redactor.text(text), result = Redactor.text(result))
    }

    private companion object {
        // One lock for every store instance: screens and runs each make their own.
        val LOCK = Any()
        val json = Json { ignoreUnknownKeys = true }
    }
}

/**
 * How a run ended: [status] is `done`, `failed` or `cancelled`, [outcome] the answer or reason;
 * the counts are model requests, tool calls and tokens.
 */
@Serializable
data class RunSummary(
    val id: String,
    val goal: String,
    val conversationId: String?,
    val startedAtMs: Long,
    val endedAtMs: Long,
    val status: String,
    val outcome: String,
    val modelCalls: Int = 0,
    val toolCalls: Int = 0,
    val failedToolCalls: Int = 0,
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
)

/** Run statistics over the stored summaries. */
class RunMetrics(private val store: RunStore) {
    /** Totals over every stored run. */
    fun totals(): RunTotals = store.summaries().let { all ->
        RunTotals(
            runs = all.size,
            done = all.count { it.status == "done" },
            failed = all.count { it.status == "failed" },
            cancelled = all.count { it.status == "cancelled" },
            modelCalls = all.sumOf { it.modelCalls },
            toolCalls = all.sumOf { it.toolCalls },
            failedToolCalls = all.sumOf { it.failedToolCalls },
            inputTokens = all.sumOf { it.inputTokens },
            outputTokens = all.sumOf { it.outputTokens },
            averageMs = if (all.isEmpty()) 0 else all.sumOf { it.endedAtMs - it.startedAtMs } / all.size,
        )
    }
}

/** Counts over many runs; [averageMs] is the mean run length. */
data class RunTotals(
    val runs: Int,
    val done: Int,
    val failed: Int,
    val cancelled: Int,
    val modelCalls: Int,
    val toolCalls: Int,
    val failedToolCalls: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val averageMs: Long,
)
