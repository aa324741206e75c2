/*
 * Keeps skills as folders on disk under knowledge/, one folder per kind, each read through its
 * SKILL.md front matter. Reads resolve an optional "kind:" prefix against the allowed kinds.
 * Drafts stay in their own folder until approved or rejected. Every public method locks the
 * instance, so no listing or read runs while a draft is being moved.
 */
package com.pelberio.mika.knowledge

import com.pelberio.mika.core.knowledge.FrontMatter
import com.pelberio.mika.core.knowledge.Skill
import com.pelberio.mika.core.knowledge.SkillStore
import java.io.File

/**
 * Skills as folders of files: `knowledge/<kind>/<name>/SKILL.md` plus any files beside it, and
 * drafts under `knowledge/skill-drafts/<name>/SKILL.md`. Approving a draft moves it to `personal`.
 */
class SkillFiles(dir: File) : SkillStore {
    private val root = File(dir, "knowledge")
    private val draftRoot = File(root, "skill-drafts")
    private val namePattern = Regex("[A-Za-z0-9_.-]+")

    /**
     * Skills of every given kind go into one list sorted by name, so a name found under two kinds
     * appears twice; folders without a SKILL.md are dropped by skill().
     */
    @Synchronized override fun list(kinds: List<String>): List<Skill> = kinds.flatMap { kind ->
        File(root, kind).listFiles { f -> f.isDirectory && f.name.matches(namePattern) }.orEmpty()
            .mapNotNull { skill(kind, it) }
    }.sortedBy { it.name }

    @Synchronized override fun read(name: String, filePath: String?, kinds: List<String>): String? {
        // For "a:foo", kind is "a" and bare is "foo"; for plain "foo", kind is null and bare is
        // the whole name, so every kind in order is tried.
        val kind = name.substringBefore(':', "").takeIf { it.isNotEmpty() }
        val bare = name.substringAfter(':')
        if (!bare.matches(namePattern) || (kind != null && kind !in kinds)) return null
        // The first kind in order that has the skill wins, so a built-in skill shadows a personal one.
        val folder = (kind?.let(::listOf) ?: kinds).map { File(File(root, it), bare) }
            .firstOrNull { File(it, SKILL_FILE).isFile } ?: return null
        // filePath picks another file in the same skill folder; a path that resolves outside it,
        // or that is not a regular file, gives null.
        return inside(folder, filePath ?: SKILL_FILE)?.takeIf { it.isFile }?.readText()
    }

    @Synchronized override fun drafts(): List<Skill> =
        draftRoot.listFiles { f -> f.isDirectory && f.name.matches(namePattern) }.orEmpty()
            .mapNotNull { skill("draft", it) }.sortedBy { it.name }

    @Synchronized override fun putDraft(name: String, markdown: String): Boolean {
        if (!name.matches(namePattern)) return false
        val folder = File(draftRoot, name).apply { mkdirs() }
        File(folder, SKILL_FILE).writeText(markdown)
        return true
    }

    @Synchronized override fun readDraft(name: String): String? =
        name.takeIf { it.matches(namePattern) }?.let { File(File(draftRoot, it), SKILL_FILE) }
            ?.takeIf { it.isFile }?.readText()

    @Synchronized override fun approveDraft(name: String): Boolean {
        if (!name.matches(namePattern)) return false
        val draft = File(draftRoot, name)
        if (!File(draft, SKILL_FILE).isFile) return false
        val target = File(File(root, "personal"), name)
        // An approved draft replaces the personal skill of the same name.
        target.deleteRecursively()
        draft.copyRecursively(target, overwrite = true)
        // The result only reports whether the draft folder was removed; a failed copy throws
        // instead.
        return draft.deleteRecursively()
    }

    @Synchronized override fun rejectDraft(name: String): Boolean =
        name.matches(namePattern) && File(draftRoot, name).let { it.exists() && it.deleteRecursively() }

    private fun skill(kind: String, folder: File): Skill? {
        val file = File(folder, SKILL_FILE).takeIf { it.isFile } ?: return null
        val (fields, body) = FrontMatter.parse(file.readText())
        val description = fields["description"]
            ?: body.lineSequence().map { it.trim().trimStart('#').trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()
        return Skill(kind, fields["name"] ?: folder.name, description)
    }

    // Keeps a file path from leaving the skill's folder.
    private fun inside(folder: File, path: String): File? {
        val file = File(folder, path).canonicalFile
        // The separator suffix keeps out the folder itself and a sibling such as "foo-old" beside
        // "foo"; canonicalFile has already resolved "..", so "../bar/SKILL.md" fails.
        return file.takeIf { it.path.startsWith(folder.canonicalPath + File.separator) }
    }

    private companion object {
        const val SKILL_FILE = "SKILL.md"
    }
}
