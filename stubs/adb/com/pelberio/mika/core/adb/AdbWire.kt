// STAND-IN for the ADB wire protocol (wireless-debugging pairing over TLS with SPAKE2, and adbd's
// transport), which no served package implements for the app side. It speaks a plain JSON form of
// pairing, connecting and shell commands that the phone stand-in (stubs/servers/phone) answers.
package com.pelberio.mika.core.adb

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The plainest form of wireless debugging: pairing sends the six-digit code with this app's key
 * to the pairing port, and a connection to the debugging port is accepted only for a paired key.
 * Each call is one JSON request, so a stand-in device can answer it.
 */
class AdbWire(
    /** This app's adb key; a phone remembers it once pairing succeeded. */
    private val key: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) {
    /** Pairs with the phone's pairing service at [host]:[port]; throws PAIRING_FAILED on a wrong code. */
    fun pair(host: String, port: Int, code: String) {
        val body = buildJsonObject {
            put("code", code)
            put("key", key)
        }
        post(host, port, "/pair", body.toString()).use { resp ->
            if (resp.code == 403) throw AdbConnectionException(AdbConnectionException.Reason.PAIRING_FAILED, "wrong pairing code")
            if (!resp.isSuccessful) {
                throw AdbConnectionException(AdbConnectionException.Reason.PAIRING_FAILED, "pairing refused (HTTP ${resp.code})")
            }
        }
    }

    /** Opens a debugging connection to [host]:[port]; UNAUTHORIZED when the phone does not know this key. */
    fun open(host: String, port: Int): AdbConnection {
        post(host, port, "/connect", "{}").use { resp ->
            if (resp.code == 401) throw AdbConnectionException(AdbConnectionException.Reason.UNAUTHORIZED, "this app is not paired")
            if (!resp.isSuccessful) {
                throw AdbConnectionException(AdbConnectionException.Reason.CONNECT_FAILED, "connect refused (HTTP ${resp.code})")
            }
        }
        return AdbConnection(host, port)
    }

    /** An open debugging connection that runs shell commands on the phone. */
    inner class AdbConnection(val host: String, val port: Int) {
        /** Runs [command] in the phone's adb shell and returns what it printed. */
        fun shell(command: String): String =
            post(host, port, "/shell", buildJsonObject { put("command", command) }.toString()).use { resp ->
                if (resp.code == 401) throw AdbConnectionException(AdbConnectionException.Reason.UNAUTHORIZED, "this app is not paired")
                if (!resp.isSuccessful) throw IOException("shell failed (HTTP ${resp.code})")
                val obj = Json.parseToJsonElement(resp.body.string()).jsonObject
                obj["output"]?.jsonPrimitive?.content.orEmpty()
            }
    }

    private fun post(host: String, port: Int, path: String, json: String) =
        try {
            client.newCall(
                Request.Builder()
                    .url("http://${hostPart(host)}:$port$path")
                    .header("X-Adb-Key", key)
                    .post(json.toRequestBody(JSON))
                    .build(),
            ).execute()
        } catch (e: IOException) {
            throw AdbConnectionException(AdbConnectionException.Reason.CONNECT_FAILED, e.message ?: "cannot reach $host:$port", e)
        }

    // An IPv6 literal needs brackets inside a URL.
    private fun hostPart(host: String) = if (':' in host) "[$host]" else host

    private companion object {
        val JSON = "application/json".toMediaType()
    }
}
