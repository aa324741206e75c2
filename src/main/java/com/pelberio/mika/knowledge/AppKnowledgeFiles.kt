/*
 * Keeps each app draft in its own directory named by the draft id, with the markdown in APP.md and
 * all other fields in meta.json. Every public method takes the same instance lock, reloads all
 * drafts from disk, decides using AppKnowledgeTrial.inUse, and writes changes through save. Drafts
 * move from Draft to Trial on approve, go on through AppKnowledgeTrial.next in recordTrial, and
 * become Archived when rejected, superseded or stale. After each stage change, archiveStale
 * re-reads the disk so drafts aimed at a different in-use run are archived.
 */
package com.pelberio.mika.knowledge

import com.pelberio.mika.core.knowledge.AppKnowledgeDraft
import com.pelberio.mika.core.knowledge.AppKnowledgeDraftStore
import com.pelberio.mika.core.knowledge.AppKnowledgeStage
import com.pelberio.mika.core.knowledge.AppKnowledgeTrial
import com.pelberio.mika.core.knowledge.FrontMatter
import com.pelberio.mika.core.knowledge.LearnedNote
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

/**
 * Draft-backed third-party app memory.
 *
 * Reads enumerate `knowledge/app-drafts`. Every save first backs up the
 * existing directory into `archive`, then atomically replaces `APP.md` and
 * `meta.json`; the journal records the backup id, draft id, stage and time.
 */
class AppKnowledgeFiles(dir: File) : AppKnowledgeDraftStore {
    private val root = File(dir, "knowledge/app-drafts")
    private val archive = File(root, "archive")
    private val journal = File(root, "changes.jsonl")
    /**
     * Letters, digits, underscore and hyphen only, so an id or app name can never hold a path
     * separator or a dot and always maps to a single directory under root.
     */
    private val idPattern = Regex("[A-Za-z0-9_-]+")

    /**
     * listFiles gives null when root is missing, which orEmpty turns into no drafts; a directory
     * whose meta.json or APP.md is missing or unreadable is skipped silently by runCatching.
     */
    @Synchronized override fun all(): List<AppKnowledgeDraft> = root.listFiles { file ->
        file.isDirectory && file.name != "archive" && file.name.matches(idPattern)
    }.orEmpty().mapNotNull { directory ->
        runCatching {
            Json.decodeFromString(AppKnowledgeDraft.serializer(), File(directory, "meta.json").readText())
                .copy(markdown = File(directory, "APP.md").readText())
        }.getOrNull()
    }

    /** Store one new app draft; an app never holds two pending drafts. */
    override fun putPending(draft: AppKnowledgeDraft): Boolean = synchronized(this) {
        val rows = all()
        // Returns false without writing when an id or name fails the pattern, the stage is not
        // Draft, the app already has a pending draft, or the draft is stale; for example, revises
        // "a1" while the in-use run is "b2".
        if (!draft.id.matches(idPattern) || !draft.appName.matches(idPattern) ||
            draft.stage != AppKnowledgeStage.Draft ||
            rows.any { it.appName == draft.appName && it.stage == AppKnowledgeStage.Draft } ||
            stale(draft, rows)
        ) return@synchronized false
        save(draft)
        true
    }

    @Synchronized override fun approve(id: String): Boolean {
        val rows = all()
        val draft = rows.firstOrNull { it.id == id && it.stage == AppKnowledgeStage.Draft } ?: return false
        // A stale draft is still written back as Archived before returning false, so a failed
        // approve changes disk.
        if (stale(draft, rows)) {
            save(draft.copy(stage = AppKnowledgeStage.Archived))
            return false
        }
        save(draft.copy(stage = AppKnowledgeStage.Trial))
        archiveStale(draft.appName)
        return true
    }

    /**
     * Any row not yet Archived can be rejected, including a Trial or Verified run; archiveStale
     * follows because removing that run can change which run is in use.
     */
    @Synchronized override fun reject(id: String): Boolean {
        val draft = all().firstOrNull { it.id == id && it.stage != AppKnowledgeStage.Archived }
            ?: return false
        save(draft.copy(stage = AppKnowledgeStage.Archived))
        archiveStale(draft.appName)
        return true
    }

    @Synchronized override fun recordTrial(appName: String, good: Boolean): AppKnowledgeDraft? {
        val rows = all()
        // Returns null unless the app's in-use run is still in Trial.
        val trial = AppKnowledgeTrial.inUse(rows, appName)
            ?.takeIf { it.stage == AppKnowledgeStage.Trial } ?: return null
        val next = AppKnowledgeTrial.next(trial, good)
        // On reaching Verified, every other Trial or Verified row of the app is archived before
        // the winner is saved.
        if (next.stage == AppKnowledgeStage.Verified) {
            rows.filter {
                it.appName == appName && it.id != trial.id &&
                    (it.stage == AppKnowledgeStage.Trial || it.stage == AppKnowledgeStage.Verified)
            }.forEach { loser -> save(loser.copy(stage = AppKnowledgeStage.Archived)) }
        }
        save(next)
        // Archive drafts that no longer revise the run now in use.
        archiveStale(appName)
        return next
    }

    @Synchronized override fun notes(): Map<String, LearnedNote> {
        val rows = all()
        // Yields one entry per app that has an in-use run, holding the trimmed second part of
        // FrontMatter.parse's result and a flag that is true while that run is still in Trial.
        return rows.map { it.appName }.distinct().mapNotNull { app ->
            AppKnowledgeTrial.inUse(rows, app)
        }.map { draft ->
            draft.appName to LearnedNote(
                FrontMatter.parse(draft.markdown).second.trim(),
                draft.stage == AppKnowledgeStage.Trial,
            )
        }.toMap()
    }

    // A draft may be reviewed only if it is still based on the run currently
    // in use. Any newer trial/verification for the app invalidates it.
    private fun stale(draft: AppKnowledgeDraft, rows: List<AppKnowledgeDraft>) =
        draft.revises != AppKnowledgeTrial.inUse(rows, draft.appName)?.id

    private fun archiveStale(appName: String) {
        // Reads the disk again instead of taking rows from the caller, because the caller has just
        // saved stage changes that may have moved the in-use run.
        val rows = all()
        rows.filter {
            it.appName == appName && it.stage == AppKnowledgeStage.Draft && stale(it, rows)
        }.forEach { stale -> save(stale.copy(stage = AppKnowledgeStage.Archived)) }
    }

    private fun save(row: AppKnowledgeDraft) {
        val entry = File(root, row.id)
        // An existing directory is first copied to a fresh random folder under archive, and one
        // line "backupId id stage millis" is appended to the journal.
        if (entry.exists()) {
            val backupId = UUID.randomUUID().toString()
            entry.copyRecursively(File(archive, backupId), overwrite = true)
            journal.parentFile.mkdirs()
            journal.appendText("$backupId ${row.id} ${row.stage} ${System.currentTimeMillis()}\n")
        }
        entry.mkdirs()
        atomic(File(entry, "APP.md"), row.markdown)
        // The markdown is cleared in meta.json so the text lives only in APP.md, and all() puts it
        // back from there.
        atomic(
            File(entry, "meta.json"),
            Json.encodeToString(AppKnowledgeDraft.serializer(), row.copy(markdown = "")),
        )
    }

    /**
     * The temporary file sits in the same directory, so the move stays on one filesystem;
     * ATOMIC_MOVE gives readers either the old or the new file, and Files.move throws if the
     * filesystem cannot move atomically.
     */
    private fun atomic(target: File, content: String) {
        val staged = File(target.parentFile, target.name + ".tmp")
        staged.writeText(content)
        Files.move(
            staged.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }
}
