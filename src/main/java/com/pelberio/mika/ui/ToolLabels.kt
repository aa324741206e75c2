package com.pelberio.mika.ui

import com.pelberio.mika.core.tool.AgentTool

/** The short label shown for each tool name in step lists and mirrored activity. */
class ToolLabels(tools: List<AgentTool>) {
    private val labels = tools.associate { it.def.name to it.label }

    /** The label of the tool [name]; the name itself for a tool not listed (an MCP tool). */
    fun label(name: String): String = labels[name] ?: name
}
