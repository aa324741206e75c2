/*
 * Provides a read-only, parallel-safe skill lookup by name, with an optional file path. It is
 * offered only when skills are configured, and execution hands the arguments to the shared read
 * helper restricted to SKILL_KINDS.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.knowledge.SKILL_KINDS
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Concurrency
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.str

object SkillRead: AgentTool {
    override val verb = Verb.SkillRead
    override val label = "查看技能"
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe
    override val def = ToolDef(
        "skill_read",
        Prompts.tool("skill_read"),
        mapOf(
            "name" to str("Skill name from skill_search or from a skill list given to you, optionally as skill:<name> or personal:<name>."),
            "file_path" to FILE_PATH,
        ),
        listOf("name"),
    )

    /**
     * The tool is hidden whenever the config has no skills object.
     */
    override fun available(ctx: ToolContext): Boolean = ctx.config.skills != null

    /**
     * Passing SKILL_KINDS limits the shared reader to skill entries.
     */
    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution =
        read(a, ctx, SKILL_KINDS)
}
