package com.pelberio.mika.core.knowledge

import kotlinx.serialization.Serializable

/** The skill kinds `skill_read` may read: built-in skills and the user's own (personal) ones. */
val SKILL_KINDS: List<String> = listOf("skill", "personal")

/** Where a piece of app knowledge stands: proposed, being tried, proven, or set aside. */
@Serializable
enum class AppKnowledgeStage { Draft, Trial, Verified, Archived }

/**
 * One version of what the agent learned about a third-party app. [revises] is the id of the
 * version in use when this draft was written (null when the app had none); [goodRuns] counts the
 * good runs of a trial.
 */
@Serializable
data class AppKnowledgeDraft(
    val id: String,
    val appName: String,
    val markdown: String = "",
    val stage: AppKnowledgeStage = AppKnowledgeStage.Draft,
    val revises: String? = null,
    val goodRuns: Int = 0,
    val createdAt: Long = 0,
)

/** The text of the app knowledge in use for one app; [trial] marks a version still on trial. */
data class LearnedNote(
    val text: String,
    val trial: Boolean,
)

/** The app knowledge drafts with their review stages (see knowledge.AppKnowledgeFiles). */
interface AppKnowledgeDraftStore {
    /** Every readable draft, in any stage. */
    fun all(): List<AppKnowledgeDraft>

    /** Stores a new draft; false when it is refused (see the implementation's rules). */
    fun putPending(draft: AppKnowledgeDraft): Boolean

    /** Moves a pending draft to its trial; false when it is gone or stale. */
    fun approve(id: String): Boolean

    /** Archives a draft in any live stage. */
    fun reject(id: String): Boolean

    /** Records one run's result for the app's trial; returns the updated version or null. */
    fun recordTrial(appName: String, good: Boolean): AppKnowledgeDraft?

    /** The knowledge in use per app name. */
    fun notes(): Map<String, LearnedNote>
}

/** The trial rules: which version is in use and what one more run makes of a trial. */
object AppKnowledgeTrial {
    /** Good runs a trial needs before it counts as verified. */
    const val GOOD_RUNS_TO_VERIFY = 2

    /**
     * The version in use for [appName]: the newest trial, else the newest verified version.
     * A trial wins because approving a draft is the user asking to try it now.
     */
    fun inUse(rows: List<AppKnowledgeDraft>, appName: String): AppKnowledgeDraft? {
        val mine = rows.filter { it.appName == appName }.sortedByDescending { it.createdAt }
        return mine.firstOrNull { it.stage == AppKnowledgeStage.Trial }
            ?: mine.firstOrNull { it.stage == AppKnowledgeStage.Verified }
    }

    /** A bad run archives the trial; enough good runs verify it. */
    fun next(trial: AppKnowledgeDraft, good: Boolean): AppKnowledgeDraft {
        if (!good) return trial.copy(stage = AppKnowledgeStage.Archived)
        val runs = trial.goodRuns + 1
        val stage = if (runs >= GOOD_RUNS_TO_VERIFY) AppKnowledgeStage.Verified else AppKnowledgeStage.Trial
        return trial.copy(goodRuns = runs, stage = stage)
    }
}

/** The `---` front matter block at the top of a markdown file (skill or app knowledge). */
object FrontMatter {
    /** Splits [markdown] into its `key: value` front matter and the body after it. */
    fun parse(markdown: String): Pair<Map<String, String>, String> {
        val lines = markdown.lines()
        if (lines.firstOrNull()?.trim() != "---") return emptyMap<String, String>() to markdown
        val end = lines.drop(1).indexOfFirst { it.trim() == "---" }
        if (end < 0) return emptyMap<String, String>() to markdown
        val fields = lines.subList(1, end + 1).mapNotNull { line ->
            val at = line.indexOf(':')
            if (at <= 0) null else line.substring(0, at).trim() to line.substring(at + 1).trim().trim('"')
        }.toMap()
        return fields to lines.drop(end + 2).joinToString("\n")
    }
}

/** One skill: [kind] is one of [SKILL_KINDS]; [description] comes from its front matter. */
data class Skill(
    val kind: String,
    val name: String,
    val description: String,
)

/** The skills the agent can read (what `skill_read` reads) and the skill drafts awaiting review. */
interface SkillStore {
    /** Installed skills of the given kinds. */
    fun list(kinds: List<String> = SKILL_KINDS): List<Skill>

    /**
     * The text of skill [name] (bare, or `kind:name`), its SKILL.md unless [filePath] names
     * another file inside the skill; null when there is no such skill or file.
     */
    fun read(name: String, filePath: String? = null, kinds: List<String> = SKILL_KINDS): String?

    /** Skill drafts the agent wrote, waiting for the user. */
    fun drafts(): List<Skill>

    /** Stores a skill draft (the SKILL.md text) for review. */
    fun putDraft(name: String, markdown: String): Boolean

    /** Reads a draft's SKILL.md. */
    fun readDraft(name: String): String?

    /** Installs a draft as a personal skill. */
    fun approveDraft(name: String): Boolean

    /** Drops a draft. */
    fun rejectDraft(name: String): Boolean
}
