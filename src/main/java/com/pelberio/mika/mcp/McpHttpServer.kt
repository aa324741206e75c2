/*
 * Serves MCP over plain HTTP on loopback. One pool thread accepts connections and hands each to
 * another pool thread for a single request. serve reads the start line and headers byte by byte,
 * then reads the body by Content-Length. It checks path, token and method in that order before
 * passing the parsed object to tools and writing the answer with reply. close ends the accept loop
 * and the workers.
 */
package com.pelberio.mika.mcp

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * The phone's MCP endpoint for computers: a small HTTP/1.1 server on 127.0.0.1 (reached from the
 * computer through `adb forward`) that takes JSON-RPC POSTs on `/mcp` carrying
 * `Authorization: Bearer <token>` and answers them through [tools]. One request per connection.
 */
class McpHttpServer(
    private val token: String,
    private val tools: McpTaskTools,
    port: Int,
) {
    private val socket = ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"))
    private val pool = Executors.newCachedThreadPool()

    /** The port actually bound (the one asked for, or a free one when 0 was asked). */
    val port: Int get() = socket.localPort

    init {
        pool.execute {
            while (!socket.isClosed) {
                // accept throws once close shuts the socket, which ends the loop; use closes each
                // client after its one reply.
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                pool.execute { client.use(::serve) }
            }
        }
    }

    fun close() {
        runCatching { socket.close() }
        pool.shutdownNow()
    }

    private fun serve(client: Socket) {
        // A read that waits longer than 30 s throws, ending this connection.
        client.soTimeout = 30_000
        val input = BufferedInputStream(client.getInputStream())
        val start = line(input) ?: return
        // Headers end at the blank line; lines without a colon are dropped, and a repeated header
        // keeps its last value, so "Content-Length: 42" is found under "content-length".
        val headers = generateSequence { line(input)?.takeIf(String::isNotEmpty) }
            .mapNotNull { it.split(":", limit = 2).takeIf { p -> p.size == 2 } }
            .associate { (k, v) -> k.trim().lowercase() to v.trim() }
        val (method, target) = start.split(" ").let { (it.getOrNull(0) ?: "") to (it.getOrNull(1) ?: "") }
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        // A missing or non-numeric length reads as 0; a negative one, or one over 1 000 000 bytes,
        // gets 413.
        if (length !in 0..MAX_BODY) return reply(client, 413, "")
        // DataInputStream reads the same buffered stream, so body bytes already buffered while
        // headers were read are kept; readFully throws if the stream ends early.
        val body = ByteArray(length).also { DataInputStream(input).readFully(it) }.toString(Charsets.UTF_8)
        val given = headers["authorization"]?.removePrefix("Bearer ")?.trim().orEmpty()
        when {
            target.substringBefore('?') != "/mcp" -> reply(client, 404, "")
            // Compared in constant time, so the token cannot be guessed from answer timings.
            !MessageDigest.isEqual(given.toByteArray(), token.toByteArray()) -> reply(client, 401, "", "WWW-Authenticate: Bearer")
            // Because path and token are checked first, an unauthenticated GET to /mcp gets 401,
            // not 405.
            method != "POST" -> reply(client, 405, "", "Allow: POST")
            else -> {
                val message = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()
                    ?: return reply(client, 400, """{"jsonrpc":"2.0","id":null,"error":{"code":-32700,"message":"Parse error"}}""")
                val answer = runBlocking { tools.handle(message) }
                if (answer == null) reply(client, 202, "") else reply(client, 200, answer.toString())
            }
        }
    }

    private fun reply(client: Socket, code: Int, body: String, vararg extra: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val head = buildString {
            // Codes missing from REASONS get "Error"; Content-Length counts UTF-8 bytes, not
            // characters.
            append("HTTP/1.1 $code ${REASONS[code] ?: "Error"}\r\n")
            if (bytes.isNotEmpty()) append("Content-Type: application/json\r\n")
            append("Content-Length: ${bytes.size}\r\nConnection: close\r\n")
            extra.forEach { append(it).append("\r\n") }
            append("\r\n")
        }
        client.getOutputStream().apply { write(head.toByteArray()); write(bytes); flush() }
    }

    /** One CRLF-terminated header line, or null at end of stream. */
    private fun line(input: InputStream): String? {
        val out = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            // A stream that ends mid-line still returns what was read; null means nothing was
            // read.
            if (b == -1) return if (out.size() == 0) null else out.toString()
            if (b == '\n'.code) return out.toString().trimEnd('\r')
            // A line of more than 8192 bytes without a newline gives null, which ends the headers
            // or, for the start line, the request.
            if (out.size() > 8_192) return null
            out.write(b)
        }
    }

    private companion object {
        const val MAX_BODY = 1_000_000
        val REASONS = mapOf(200 to "OK", 202 to "Accepted", 400 to "Bad Request", 401 to "Unauthorized", 404 to "Not Found", 405 to "Method Not Allowed", 413 to "Payload Too Large")
    }
}
