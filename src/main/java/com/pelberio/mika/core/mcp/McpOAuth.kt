/*
 * Signs the user in to an MCP server and returns the tokens to keep. `signIn` runs every step in
 * order on the IO dispatcher. It finds the authorization server from the resource's metadata,
 * falling back to the resource's origin, reads that server's endpoints, and opens a loopback
 * socket. The socket's port goes into the redirect address used to register the client. It then
 * sends the user to the browser with a PKCE challenge and a random state. `awaitCallback` reads
 * the code from the browser's redirect, and the code and verifier are exchanged for tokens.
 */
package com.pelberio.mika.core.mcp

import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The MCP sign-in (OAuth 2.1 with PKCE, as MCP servers ask for it): finds the server's
 * authorization server, registers Mika as a client, lets the user sign in in the browser, and
 * takes the code back on a one-time loopback address (http://127.0.0.1:<port>/callback).
 */
class McpOAuth(private val http: OkHttpClient) {
    /**
     * Signs in to the MCP server at [resource]; [open] shows the sign-in page. Returns what the
     * store keeps: access_token (and refresh_token, token_endpoint, client_id when given).
     */
    suspend fun signIn(resource: HttpUrl, open: (String) -> Unit): JsonObject = withContext(Dispatchers.IO) {
        val origin = resource.newBuilder().encodedPath("/").query(null).build().toString().trimEnd('/')
        // Only the first `authorization_servers` entry is used; missing metadata or an empty list
        // falls back to the origin.
        val issuer = (get("$origin/.well-known/oauth-protected-resource")?.get("authorization_servers") as? JsonArray)
            ?.firstOrNull()?.let { (it as JsonPrimitive).content.trimEnd('/') } ?: origin
        val meta = get("$issuer/.well-known/oauth-authorization-server")
            ?: throw McpException("The server does not offer a sign-in")
        val authorize = meta.text("authorization_endpoint") ?: throw McpException("The server does not offer a sign-in")
        val tokenUrl = meta.text("token_endpoint") ?: throw McpException("The server does not offer a sign-in")
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { callback ->
            val redirect = "http://127.0.0.1:${callback.localPort}/callback"
            // The registration needs the redirect address, so it comes after the socket is open. A
            // missing registration endpoint or a failed registration ends the sign-in here.
            val clientId = meta.text("registration_endpoint")?.let { register(it, redirect) }
                ?: throw McpException("The server does not let apps register for sign-in")
            // 32 random bytes in unpadded base64url give a 43-character verifier. The challenge is
            // the base64url SHA-256 of its ASCII bytes, as S256 requires.
            val verifier = random()
            val challenge = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
            // Sent with the authorization request and compared with the callback's state below.
            val state = random()
            open(
                authorize.toHttpUrl().newBuilder()
                    .addQueryParameter("response_type", "code")
                    .addQueryParameter("client_id", clientId)
                    .addQueryParameter("redirect_uri", redirect)
                    .addQueryParameter("code_challenge", challenge)
                    .addQueryParameter("code_challenge_method", "S256")
                    .addQueryParameter("state", state)
                    .addQueryParameter("resource", resource.toString())
                    .build().toString(),
            )
            // `withTimeout` bounds the wait to SIGN_IN_MS, and `runInterruptible` turns the
            // coroutine's cancellation into an interrupt of the blocked thread.
            val params = withTimeout(SIGN_IN_MS) { runInterruptible { awaitCallback(callback) } }
            if (params["state"] != state) throw McpException("The sign-in answer did not match; try again")
            // Without a code, the callback's `error` parameter, if any, goes into the message.
            val code = params["code"] ?: throw McpException("Sign-in was not completed: ${params["error"] ?: "no code"}")
            val form = FormBody.Builder()
                .add("grant_type", "authorization_code").add("code", code).add("redirect_uri", redirect)
                .add("client_id", clientId).add("code_verifier", verifier).add("resource", resource.toString())
                .build()
            // A public client sends no secret; the code verifier ties this exchange to the earlier
            // challenge. A body that is not a JSON object ends as "no access token".
            val tokens = http.newCall(Request.Builder().url(tokenUrl).post(form).build()).execute().use {
                if (!it.isSuccessful) throw McpException("The server refused the sign-in (HTTP ${it.code})", it.code)
                Json.parseToJsonElement(it.body.string()) as? JsonObject
            }
            val access = tokens?.text("access_token") ?: throw McpException("The server sent no access token")
            // A refresh token is stored only when the server sent one; the token endpoint and
            // client id are kept with it.
            buildJsonObject {
                put("access_token", access)
                tokens.text("refresh_token")?.let { put("refresh_token", it) }
                put("token_endpoint", tokenUrl)
                put("client_id", clientId)
            }
        }
    }

    /**
     * A network failure, non-2xx status or non-object body all give null, so discovery can fall
     * back.
     */
    private fun get(url: String): JsonObject? = runCatching {
        http.newCall(Request.Builder().url(url).build()).execute().use {
            if (it.isSuccessful) Json.parseToJsonElement(it.body.string()) as? JsonObject else null
        }
    }.getOrNull()

    /**
     * Registers as a public client (no token auth) allowed the code and refresh grants; returns
     * null on a non-2xx status or without a string `client_id`.
     */
    private fun register(endpoint: String, redirect: String): String? {
        val body = buildJsonObject {
            put("client_name", "Mika")
            put("redirect_uris", JsonArray(listOf(JsonPrimitive(redirect))))
            put("grant_types", JsonArray(listOf(JsonPrimitive("authorization_code"), JsonPrimitive("refresh_token"))))
            put("response_types", JsonArray(listOf(JsonPrimitive("code"))))
            put("token_endpoint_auth_method", "none")
        }
        return http.newCall(Request.Builder().url(endpoint).post(body.toString().toRequestBody("application/json".toMediaType())).build())
            .execute().use { if (it.isSuccessful) (Json.parseToJsonElement(it.body.string()) as? JsonObject)?.text("client_id") else null }
    }

    /** Waits for the browser's GET /callback and answers it with a short page. */
    private fun awaitCallback(server: ServerSocket): Map<String, String> {
        // Only the request line is read, e.g. `GET /callback?code=a&state=b HTTP/1.1`, and its
        // second word is the target.
        while (true) {
            server.accept().use { socket ->
                val line = socket.getInputStream().bufferedReader().readLine().orEmpty()
                val target = line.split(" ").getOrNull(1).orEmpty()
                val page = "<html><body>You can return to Mika now.</body></html>"
                socket.getOutputStream().write(
                    ("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: ${page.length}\r\n" +
                        "Connection: close\r\n\r\n$page").toByteArray(),
                )
                // Other requests (a browser's favicon) are answered and the wait goes on.
                if (target.startsWith("/callback?")) {
                    // `code=a%2Fb&state=xyz` gives code `a/b` and state `xyz`. A pair with no `=`
                    // gets an empty value, and a repeated key keeps its last value.
                    return target.substringAfter('?').split('&').associate {
                        val (k, v) = it.split('=', limit = 2) + ""
                        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
                    }
                }
            }
        }
    }

    /**
     * 32 random bytes encoded as 43 unpadded base64url characters.
     */
    private fun random() = ByteArray(32).also(SecureRandom()::nextBytes)
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    /**
     * Only JSON strings count.
     */
    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private companion object {
        /**
         * Five minutes for the user to finish signing in.
         */
        const val SIGN_IN_MS = 5 * 60_000L
    }
}
