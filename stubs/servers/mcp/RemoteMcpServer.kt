// STAND-IN: replaces a remote MCP server on the internet (Settings → Advanced → MCP servers) for
// tests. It speaks MCP over streamable HTTP (initialize, tools/list, tools/call) and computes its
// one tool's answer from the arguments; with `oauth` it also plays the OAuth authorization server
// the MCP sign-in discovers, registers with and takes tokens from.
package stubs.mcp

import java.net.InetAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * A remote MCP server on 127.0.0.1 with an ephemeral port. [token] (when set) is the bearer token
 * it requires; with [oauth] it instead accepts only tokens it issued through its OAuth flow.
 * Its tool `add` returns the sum of the numbers `a` and `b`.
 */
class RemoteMcpServer(private val token: String? = null, private val oauth: Boolean = false) : AutoCloseable {
    private val server = MockWebServer()
    private val codes = ConcurrentHashMap<String, Pair<String, String>>() // code -> (challenge, redirect)
    private val issued = ConcurrentHashMap.newKeySet<String>()

    /** Every tools/call the server ran, as "name arguments". */
    val calls: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The MCP endpoint to type into the app. */
    val url: String get() = server.url("/mcp").toString()

    override fun close() = server.close()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        val base = server.url("/").toString().trimEnd('/')
        return when {
            path == "/mcp" -> mcp(request, base)
            !oauth -> json(404, buildJsonObject { put("error", "not_found") })
            path == "/.well-known/oauth-protected-resource" -> json(200, buildJsonObject {
                put("resource", "$base/mcp")
                putJsonArray("authorization_servers") { add(JsonPrimitive(base)) }
            })
            path == "/.well-known/oauth-authorization-server" -> json(200, buildJsonObject {
                put("issuer", base)
                put("authorization_endpoint", "$base/authorize")
                put("token_endpoint", "$base/token")
                put("registration_endpoint", "$base/register")
                putJsonArray("code_challenge_methods_supported") { add(JsonPrimitive("S256")) }
            })
            path == "/register" -> json(201, buildJsonObject {
                // A fresh client id is issued on every registration, yet neither /authorize nor
                // /token checks it later, whereas a real authorization server ties codes and
                // tokens to the registered client.
                put("client_id", "client-" + UUID.randomUUID())
                put("redirect_uris", (Json.parseToJsonElement(request.body?.utf8().orEmpty()) as JsonObject)["redirect_uris"] ?: JsonArray(emptyList()))
            })
            // The user "approves" at once: the code is bound to the PKCE challenge and redirect.
            path == "/authorize" -> {
                val q = request.url
                val redirect = q.queryParameter("redirect_uri").orEmpty()
                val code = UUID.randomUUID().toString()
                codes[code] = q.queryParameter("code_challenge").orEmpty() to redirect
                val target = redirect.toHttpUrl().newBuilder().addQueryParameter("code", code)
                    .addQueryParameter("state", q.queryParameter("state")).build()
                MockResponse.Builder().code(302).setHeader("Location", target.toString()).build()
            }
            path == "/token" -> {
                val form = request.body?.utf8().orEmpty().split('&').associate {
                    val (k, v) = it.split('=', limit = 2) + ""
                    java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
                }
                val (challenge, redirect) = codes.remove(form["code"]) ?: return json(400, buildJsonObject { put("error", "invalid_grant") })
                val verifier = form["code_verifier"].orEmpty()
                val expected = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                // Only the PKCE verifier and the redirect are checked here; grant_type and
                // client_id in the form are ignored, while a standard OAuth token endpoint rejects
                // a request that lacks grant_type=authorization_code.
                if (expected != challenge || form["redirect_uri"] != redirect) return json(400, buildJsonObject { put("error", "invalid_grant") })
                val access = "at-" + UUID.randomUUID()
                // An issued token stays valid for as long as this server runs, even though
                // expires_in says 3600 seconds, and no refresh token is handed out.
                issued += access
                json(200, buildJsonObject { put("access_token", access); put("token_type", "Bearer"); put("expires_in", 3600) })
            }
            else -> json(404, buildJsonObject { put("error", "not_found") })
        }
    }

    private fun mcp(request: RecordedRequest, base: String): MockResponse {
        val bearer = request.headers["Authorization"]?.removePrefix("Bearer ")
        val allowed = if (oauth) bearer != null && bearer in issued else token == null || bearer == token
        if (!allowed) {
            return MockResponse.Builder().code(401)
                .setHeader("WWW-Authenticate", "Bearer resource_metadata=\"$base/.well-known/oauth-protected-resource\"")
                .build()
        }
        if (request.method != "POST") return MockResponse.Builder().code(405).build()
        val message = Json.parseToJsonElement(request.body?.utf8().orEmpty()) as JsonObject
        val id = message["id"] ?: return MockResponse.Builder().code(202).build()
        val params = message["params"] as? JsonObject ?: JsonObject(emptyMap())
        val result = when ((message["method"] as? JsonPrimitive)?.content) {
            "initialize" -> buildJsonObject {
                // The client's requested protocol version is echoed back whatever it is, while a
                // real MCP server answers with a version it supports when it does not know the
                // requested one.
                put("protocolVersion", params["protocolVersion"] ?: JsonPrimitive("2025-06-18"))
                putJsonObject("capabilities") { putJsonObject("tools") {} }
                putJsonObject("serverInfo") { put("name", "stand-in-mcp"); put("version", "1") }
            }
            "tools/list" -> buildJsonObject {
                putJsonArray("tools") {
                    add(buildJsonObject {
                        put("name", "add")
                        put("description", "Adds the numbers a and b.")
                        putJsonObject("inputSchema") {
                            put("type", "object")
                            putJsonObject("properties") {
                                putJsonObject("a") { put("type", "number") }
                                putJsonObject("b") { put("type", "number") }
                            }
                            put("required", buildJsonArray { add(JsonPrimitive("a")); add(JsonPrimitive("b")) })
                        }
                        putJsonObject("annotations") { put("readOnlyHint", true) }
                    })
                }
            }
            "tools/call" -> {
                val name = (params["name"] as? JsonPrimitive)?.content
                val args = params["arguments"] as? JsonObject ?: JsonObject(emptyMap())
                calls += "$name $args"
                if (name != "add") return rpcError(id, -32602, "Unknown tool: $name")
                val a = (args["a"] as? JsonPrimitive)?.doubleOrNull
                val b = (args["b"] as? JsonPrimitive)?.doubleOrNull
                buildJsonObject {
                    putJsonArray("content") {
                        add(buildJsonObject {
                            put("type", "text")
                            put("text", if (a == null || b == null) "a and b must be numbers" else format(a + b))
                        })
                    }
                    put("isError", a == null || b == null)
                }
            }
            else -> return rpcError(id, -32601, "Method not found")
        }
        // Every reply carries the same fixed session id, and no request is checked for one,
        // whereas a real server that issues session ids gives each session its own.
        val reply = buildJsonObject { put("jsonrpc", "2.0"); put("id", id); put("result", result) }
        // tools/call answers as an event stream, the other methods as plain JSON: a real server
        // may do either, and the client must read both.
        val builder = MockResponse.Builder().code(200).setHeader("Mcp-Session-Id", "stand-in-session")
        return if ((message["method"] as? JsonPrimitive)?.content == "tools/call") {
            builder.setHeader("Content-Type", "text/event-stream").body("event: message\ndata: $reply\n\n").build()
        } else {
            builder.setHeader("Content-Type", "application/json").body(reply.toString()).build()
        }
    }

    private fun rpcError(id: kotlinx.serialization.json.JsonElement, code: Int, message: String) = json(200, buildJsonObject {
        put("jsonrpc", "2.0"); put("id", id)
        putJsonObject("error") { put("code", code); put("message", message) }
    })

    private fun json(code: Int, body: JsonObject) =
        MockResponse.Builder().code(code).setHeader("Content-Type", "application/json").body(body.toString()).build()

    private fun format(value: Double) = if (value == Math.floor(value)) value.toLong().toString() else value.toString()
}
