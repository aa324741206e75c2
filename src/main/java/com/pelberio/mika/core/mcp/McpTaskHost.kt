package com.pelberio.mika.core.mcp

import com.pelberio.mika.core.run.RunEventBus
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunSpec

/** Starts task runs on behalf of an MCP caller. */
interface McpTaskHost {
    /** Starts [spec] (an MCP-origin run) and returns the link that follows and cancels it. */
    fun submit(spec: RunSpec): McpTaskLink
}

/** A started MCP run: its id, the bus its events arrive on, and how to cancel it. */
class McpTaskLink(
    val id: RunId,
    val events: RunEventBus,
    val cancel: () -> Unit,
)
