package com.pelberio.mika.core.general

import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.focus
import kotlinx.serialization.json.put

/** A tool whose `app` argument names one of the screens the run works on. */
interface SurfaceAware : AgentTool {
    /** With several screens in focus, `app` must name one of them. */
    fun checkSurface(a: Args, ctx: ToolContext) {
        val surfaces = ctx.focus.surfaces
        if (surfaces.size < 2) return
        val app = a.str("app")?.trim() ?: return
        if (surfaces.none { app.startsWith(it.id) || app.contains("on the ${it.id} screen") }) {
            throw ArgError("app", "must say which screen: ${surfaces.joinToString("|") { it.id }}")
        }
    }
}

/** The optional path of a file inside a skill. */
val FILE_PATH = str("Optional path of a file inside the skill, as listed in the skill. Leave out to read the skill itself.")

/**
 * Reads the skill `name` (bare or `kind:name`, kind one of [kinds]), or its `file_path`. An
 * unknown skill or file is the tool's error, for the model to correct.
 */
fun read(a: Args, ctx: ToolContext, kinds: Collection<String>): ToolExecution {
    val skills = ctx.config.skills ?: return fail("skills_off", "Skills are turned off.")
    val given = a.str("name")?.trim().orEmpty()
    if (given.isEmpty()) throw ArgError("name", "required")
    val path = a.str("file_path")?.trim()?.takeIf { it.isNotEmpty() }
    val text = skills.read(given, path, kinds.toList())
        ?: return fail(
            if (path == null) "skill_not_found" else "file_not_found",
            if (path == null) "No skill named \"$given\". Use a name from the skill list or skill_search."
            else "The skill \"$given\" has no file \"$path\".",
        )
    return ToolExecution(okObj {
        put("name", given)
        path?.let { put("file_path", it) }
        put("content", text)
    })
}
