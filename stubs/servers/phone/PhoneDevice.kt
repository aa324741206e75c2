// STAND-IN: replaces the phone itself as an adb device (Android's wireless debugging: the pairing
// service, the debugging port, and the shell the app's helper runs commands in) for tests and the
// start runner. It speaks the plain JSON form of pairing and connecting that core.adb.AdbWire uses.
package stubs.phone

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest

/**
 * A phone with wireless debugging on, listening on 127.0.0.1: [pairingPort] accepts [pairingCode]
 * once per key, and [tlsPort] accepts connections and shell commands from paired keys only.
 * The shell runs a few commands (`echo`, `id -u`, `getprop`, `uiautomator dump`) from [props]
 * and [screen].
 */
class PhoneDevice(private val pairingCode: String) : AutoCloseable {
    private val pairing = MockWebServer()
    private val adb = MockWebServer()
    private val paired = ConcurrentHashMap.newKeySet<String>()

    /** System properties `getprop` answers from. */
    val props: MutableMap<String, String> = ConcurrentHashMap(mapOf("ro.build.version.sdk" to "35", "ro.product.model" to "Stand-in"))

    /** The texts on the current screen, in order; `uiautomator dump` builds its hierarchy from them. */
    @Volatile var screen: List<String> = emptyList()

    /** The package of the app on screen, which `uiautomator dump` puts on every node. */
    @Volatile var foreground: String = "com.android.launcher"

    /** Every shell command run, in order. */
    val commands: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        pairing.dispatcher = dispatcher(::pair)
        adb.dispatcher = dispatcher(::debug)
        pairing.start(InetAddress.getByName("127.0.0.1"), 0)
        adb.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The pairing service's port, as "Pair device with pairing code" shows it. */
    val pairingPort: Int get() = pairing.port

    /** The debugging (TLS) port, as `service.adb.tls.port` reports it. */
    val tlsPort: Int get() = adb.port

    /** Whether [key] paired successfully. */
    fun isPaired(key: String): Boolean = key in paired

    override fun close() {
        pairing.close()
        adb.close()
    }

    private fun dispatcher(answer: (RecordedRequest) -> MockResponse) = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
    }

    private fun body(request: RecordedRequest) = Json.parseToJsonElement(request.body?.utf8().orEmpty().ifEmpty { "{}" }).jsonObject

    private fun json(code: Int, vararg fields: Pair<String, String>) = MockResponse.Builder()
        .code(code)
        .setHeader("Content-Type", "application/json")
        .body(buildJsonObject { fields.forEach { (k, v) -> put(k, v) } }.toString())
        .build()

    private fun pair(request: RecordedRequest): MockResponse {
        if (request.url.encodedPath != "/pair") return json(404, "error" to "no such service")
        val b = body(request)
        val key = b["key"]?.jsonPrimitive?.content.orEmpty()
        if (key.isEmpty()) return json(400, "error" to "no key")
        if (b["code"]?.jsonPrimitive?.content != pairingCode) return json(403, "error" to "wrong pairing code")
        paired += key
        return json(200, "ok" to "true")
    }

    private fun debug(request: RecordedRequest): MockResponse {
        if (request.headers["X-Adb-Key"] !in paired) return json(401, "error" to "unauthorized")
        return when (request.url.encodedPath) {
            "/connect" -> json(200, "ok" to "true")
            "/shell" -> {
                val command = body(request)["command"]?.jsonPrimitive?.content.orEmpty()
                commands += command
                json(200, "output" to run(command.trim()))
            }
            else -> json(404, "error" to "no such service")
        }
    }

    private fun run(command: String): String {
        val words = command.split(Regex("\\s+"))
        return when (words.first()) {
            "echo" -> command.removePrefix("echo").trim() + "\n"
            "id" -> if (words.getOrNull(1) == "-u") "2000\n" else "uid=2000(shell) gid=2000(shell)\n"
            "getprop" -> (words.getOrNull(1)?.let { props[it] } ?: "") + "\n"
            "uiautomator" -> if (words.getOrNull(1) == "dump") dump() else "usage: uiautomator dump\n"
            else -> "/system/bin/sh: ${words.first()}: not found\n"
        }
    }

    private fun dump(): String = buildString {
        append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation=\"0\">")
        screen.forEachIndexed { i, text ->
            val escaped = text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
            append("<node index=\"$i\" text=\"$escaped\" package=\"$foreground\" class=\"android.widget.TextView\" bounds=\"[0,${i * 100}][1080,${i * 100 + 100}]\" />")
        }
        append("</hierarchy>\n")
    }
}
