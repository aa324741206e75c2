package com.pelberio.mika.settings

import kotlinx.serialization.Serializable

/**
 * A remote MCP server the user added (Settings → Advanced → MCP servers). Its token and OAuth
 * sign-in are kept apart from this config by [McpServerStore].
 *
 * @param transport "streamable-http", "http-sse" or "stdio".
 * @param auth "token" or "oauth".
 * @param trust "trust-annotations" (a tool's read-only hint is believed) or "restricted".
 * @param allowedTools the tool names offered to the model; null offers every tool.
 */
@Serializable
data class McpServerConfig(
    val id: String,
    val name: String,
    val url: String,
    val allowLocalHttp: Boolean = false,
    val transport: String = "streamable-http",
    val command: String = "",
    val auth: String = "token",
    val trust: String = "restricted",
    val allowedTools: List<String>? = null,
)

/**
 * The result of the last test of a server: [ok] with its [tools] count, or the [error] shown.
 */
data class McpHealth(
    val ok: Boolean,
    val tools: Int = 0,
    val error: String? = null,
)
