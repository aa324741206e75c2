package com.pelberio.mika.settings

import android.content.Context
import com.pelberio.mika.R
import com.pelberio.mika.core.mcp.McpClient
import com.pelberio.mika.core.mcp.McpException
import com.pelberio.mika.core.mcp.McpOAuth
import com.pelberio.mika.core.mcp.McpTool
import com.pelberio.mika.core.mcp.McpToolResult
import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.i18n.tr
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/**
 * A tool of a healthy remote MCP server as the agent loop offers it to the model: [name] is unique
 * across servers (`mcp_<server>_<tool>`, at most 64 characters); [serverId] and [remoteName] say
 * where [McpServerStore.call] sends it.
 */
data class McpRemoteTool(
    val name: String,
    val description: String,
    val inputSchema: JsonObject,
    val serverId: String,
    val remoteName: String,
    /** True only when the server's read-only hint is trusted (trust "trust-annotations"). */
    val readOnly: Boolean,
) {
    /** The argument schemas by name, as [com.pelberio.mika.core.tool.ToolDef] takes them. */
    val props: Map<String, JsonObject>
        get() = (inputSchema["properties"] as? JsonObject)?.mapValues { it.value as? JsonObject ?: JsonObject(emptyMap()) }.orEmpty()

    /** The required argument names. */
    val required: List<String>
        get() = (inputSchema["required"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
}

/**
 * The remote MCP servers the user added: their configs (SharedPreferences), tokens and OAuth
 * sign-ins kept apart from the configs, each server's health from its last test, and the tool
 * list the agent loop offers ([tools], [call]).
 */
class McpServerStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("mcp-servers", Context.MODE_PRIVATE)
    private val secrets = context.applicationContext.getSharedPreferences("mcp-server-secrets", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    private val http: OkHttpClient by lazy {
        NetProxy.shared.client(OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS))
    }
    private val lists = HashMap<String, List<McpTool>>()

    private val _servers = MutableStateFlow(load())
    val servers: StateFlow<List<McpServerConfig>> = _servers

    private val _health = MutableStateFlow<Map<String, McpHealth>>(emptyMap())
    /** Server id → its last test; absent until tested in this process. */
    val health: StateFlow<Map<String, McpHealth>> = _health

    /** Adds [config] with [token] (none when null); fails with the message to show. */
    @Synchronized
    fun add(config: McpServerConfig, token: String?): Result<McpServerConfig> = runCatching {
        validate(config)
        require(_servers.value.none { it.id == config.id }) { "This server already exists" }
        token?.let { secrets.edit().putString("token.${config.id}", it).commit() }
        save(_servers.value + config)
        config
    }

    /** Replaces the stored config of the same id; its token and sign-in stay. */
    @Synchronized
    fun update(config: McpServerConfig): Result<McpServerConfig> = runCatching {
        validate(config)
        val old = requireNotNull(_servers.value.firstOrNull { it.id == config.id }) { "This server no longer exists" }
        save(_servers.value.map { if (it.id == config.id) config else it })
        // The old health and tools belong to the old address or allow-list; a save that keeps
        // them (a new name, say) keeps the last test.
        if (old.url != config.url || old.transport != config.transport || old.auth != config.auth ||
            old.allowedTools != config.allowedTools
        ) forgetHealth(config.id)
        config
    }

    @Synchronized
    fun remove(id: String) {
        save(_servers.value.filterNot { it.id == id })
        secrets.edit().remove("token.$id").remove("oauth.$id").commit()
        forgetHealth(id)
    }

    @Synchronized
    fun setToken(id: String, token: String) {
        if (secrets.getString("token.$id", null) == token) return
        secrets.edit().putString("token.$id", token).commit()
        forgetHealth(id)
    }

    /** Drops the OAuth sign-in of [id]. */
    @Synchronized
    fun clearOAuth(id: String) {
        secrets.edit().remove("oauth.$id").commit()
        forgetHealth(id)
    }

    /** True when [id] holds an OAuth access token. */
    fun signedIn(id: String): Boolean = secrets.getString("oauth.$id", null) != null

    /**
     * Connects to [id] with the MCP protocol (initialize, tools/list), records and returns its
     * health: the tool count, or the error to show.
     */
    suspend fun test(id: String): McpHealth {
        val config = _servers.value.firstOrNull { it.id == id } ?: return McpHealth(false, error = "This server no longer exists")
        val health = try {
            val tools = client(config).use { client ->
                client.initialize()
                client.listTools()
            }
            synchronized(this) { lists[id] = tools }
            McpHealth(true, tools.size)
        } catch (e: McpException) {
            McpHealth(false, error = if (e.authRequired) tr(R.string.mcp_error_sign_in) else e.message)
        } catch (e: IllegalArgumentException) {
            McpHealth(false, error = e.message)
        } catch (e: IOException) {
            McpHealth(false, error = tr(R.string.mcp_error_unreachable, e.message ?: e.javaClass.simpleName))
        }
        _health.update { it + (id to health) }
        return health
    }

    /**
     * Signs in to [id] with OAuth: [open] shows the server's sign-in page in a browser, and the
     * sign-in completes when the browser returns to Mika.
     */
    suspend fun signIn(id: String, open: (String) -> Unit): Result<Unit> = runCatching {
        val config = _servers.value.firstOrNull { it.id == id } ?: throw IllegalArgumentException("This server no longer exists")
        validate(config)
        val tokens = McpOAuth(http).signIn(checkNotNull(config.url.toHttpUrlOrNull()), open)
        check(secrets.edit().putString("oauth.$id", tokens.toString()).commit())
        forgetHealth(id)
    }

    /**
     * The allowed tools of every healthy server, for the agent loop to offer to the model. It
     * reads the tool lists of the last tests; a server not tested yet in this process is tested
     * first (with the client's usual timeouts), so the first task after adding it can use it.
     */
    suspend fun tools(): List<McpRemoteTool> {
        coroutineScope {
            _servers.value.filter { it.transport != "stdio" && _health.value[it.id] == null }
                .forEach { launch(Dispatchers.IO) { test(it.id) } }
        }
        val out = mutableListOf<McpRemoteTool>()
        for (config in _servers.value) {
            if (config.transport == "stdio") continue
            val health = _health.value[config.id] ?: continue
            if (!health.ok) continue
            val tools = synchronized(this) { lists[config.id] }.orEmpty()
            tools.filter { config.allowedTools == null || it.name in config.allowedTools }.forEach { tool ->
                val name = ("mcp_" + slug(config.name) + "_" + slug(tool.name)).take(64)
                if (out.none { it.name == name }) {
                    out += McpRemoteTool(name, tool.description, tool.inputSchema, config.id, tool.name,
                        readOnly = config.trust == "trust-annotations" && tool.readOnlyHint)
                }
            }
        }
        return out
    }

    /** The tools of [tools] as the agent loop offers and runs them; each call goes through [call]. */
    suspend fun agentTools(): List<AgentTool> = tools().map { tool ->
        object : AgentTool {
            override val verb = Verb.Mcp
            override val label = tool.remoteName
            override val risk = if (tool.readOnly) Risk.Read else Risk.Write
            override val def = ToolDef(tool.name, tool.description, tool.props, tool.required)

            override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
                val result = call(tool.name, a.json)
                return if (result.isError) fail("mcp_error", result.text) else ToolExecution(okObj { put("result", result.text) })
            }
        }
    }

    /**
     * Calls the tool [name] (a name [tools] returned) with [arguments]. Connection failures come
     * back as an error result, so the model can read them like a tool's own error.
     */
    suspend fun call(name: String, arguments: JsonObject): McpToolResult {
        val tool = tools().firstOrNull { it.name == name } ?: return McpToolResult("No such MCP tool: $name", true)
        val config = _servers.value.firstOrNull { it.id == tool.serverId } ?: return McpToolResult("The MCP server was removed", true)
        return try {
            client(config).use { client ->
                client.initialize()
                client.callTool(tool.remoteName, arguments)
            }
        } catch (e: IOException) {
            McpToolResult("MCP server ${config.name} failed: ${e.message}", true)
        } catch (e: IllegalArgumentException) {
            McpToolResult("MCP server ${config.name} failed: ${e.message}", true)
        }
    }

    private fun client(config: McpServerConfig): McpClient {
        validate(config)
        require(config.transport != "stdio") { tr(R.string.mcp_error_transport) }
        val bearer = if (config.auth == "oauth") {
            secrets.getString("oauth.${config.id}", null)?.let { json.parseToJsonElement(it) as? JsonObject }
                ?.get("access_token")?.let { (it as? JsonPrimitive)?.content }
        } else {
            secrets.getString("token.${config.id}", null)
        }
        return McpClient(http, checkNotNull(config.url.toHttpUrlOrNull()), bearer, legacySse = config.transport == "http-sse")
    }

    /** Checks the name and address; the message is what the dialog shows. */
    private fun validate(config: McpServerConfig) {
        require(config.name.isNotBlank()) { tr(R.string.mcp_error_name) }
        if (config.transport == "stdio") {
            require(config.command.isNotBlank()) { tr(R.string.mcp_error_command) }
            return
        }
        val url = config.url.toHttpUrlOrNull()
        require(url != null && (config.url.startsWith("https://") || config.url.startsWith("http://"))) { tr(R.string.mcp_error_url) }
        // Plain HTTP is allowed only to this phone or the local network, and only when switched on.
        if (!url.isHttps) require(config.allowLocalHttp && local(url)) { tr(R.string.mcp_error_http) }
    }

    private fun local(url: HttpUrl): Boolean {
        val host = url.host
        if (host == "localhost" || host.endsWith(".local")) return true
        val parts = host.split('.').mapNotNull { it.toIntOrNull() }
        if (parts.size != 4) return host == "::1"
        return parts[0] == 127 || parts[0] == 10 || (parts[0] == 192 && parts[1] == 168) ||
            (parts[0] == 172 && parts[1] in 16..31) || (parts[0] == 169 && parts[1] == 254)
    }

    private fun forgetHealth(id: String) {
        synchronized(this) { lists.remove(id) }
        _health.update { it - id }
    }

    private fun load(): List<McpServerConfig> = prefs.getString("servers", null)?.let {
        runCatching { json.decodeFromString(ListSerializer(McpServerConfig.serializer()), it) }.getOrNull()
    }.orEmpty()

    private fun save(list: List<McpServerConfig>) {
        check(prefs.edit().putString("servers", json.encodeToString(ListSerializer(McpServerConfig.serializer()), list)).commit())
        _servers.value = list
    }

    private fun slug(text: String) = text.lowercase().replace(Regex("[^a-z0-9_-]+"), "_").trim('_').ifEmpty { "server" }
}
