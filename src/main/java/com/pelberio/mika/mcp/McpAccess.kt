package com.pelberio.mika.mcp

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.mcp.McpUsb
import com.pelberio.mika.core.remote.RemoteTaskService
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Computer access (Settings → Advanced → Computer access): while on, the phone's MCP server
 * ([McpHttpServer]) listens on [port] (or a free port when that one is taken) with a fresh token,
 * and the connect info ([McpUsb.INFO_FILE]) and script ([McpUsb.SCRIPT]) lie in the app's external
 * files folder, where `adb shell` can read them.
 */
class McpAccess(private val context: Context, private val port: Int = DEFAULT_PORT) {
    /** What the settings page shows; [error] is set when turning on failed. */
    data class State(
        val on: Boolean = false,
        val port: Int? = null,
        val token: String? = null,
        val info: String? = null,
        val scriptCommand: String? = null,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state
    private var server: McpHttpServer? = null
    private var token = ""
    private val folder: File get() = context.getExternalFilesDir(null) ?: context.filesDir

    /** The connect info file the script waits for. */
    val infoFile: File get() = File(folder, McpUsb.INFO_FILE)
    val scriptFile: File get() = File(folder, McpUsb.SCRIPT)

    init {
        // The server never outlives the process, so an info file left from before is stale.
        infoFile.delete()
    }

    /**
     * Turns access on: starts the server with a fresh token and writes the info and script. When
     * already on it keeps the server and token and rewrites the info for the current boot.
     */
    @Synchronized
    fun turnOn() {
        try {
            val running = server ?: start()
            val info = McpUsb.info(running.port, token, boot())
            folder.mkdirs()
            scriptFile.writeText(
                McpUsb.script(
                    scriptFile.absolutePath,
                    File(folder, "usb-start.sh").absolutePath,
                    infoFile.absolutePath,
                    context.packageName + "/" + McpService::class.java.name,
                    McpService.ACTION_ON,
                    McpService.ACTION_OFF,
                    running.port,
                ),
            )
            infoFile.writeText(info)
            _state.value = State(true, running.port, token, info, "adb shell sh ${scriptFile.absolutePath}")
            // The foreground service keeps the process, and so the server, alive while access is on.
            runCatching { context.startForegroundService(Intent(context, McpService::class.java)) }
        } catch (e: IOException) {
            Log.w("MikaMcp", "could not turn on computer access", e)
            stopServer()
            _state.value = State(error = e.message ?: e.javaClass.simpleName)
        }
    }

    private fun start(): McpHttpServer {
        token = SecureRandom().let { random -> ByteArray(24).also(random::nextBytes) }.joinToString("") { "%02x".format(it) }
        val tools = McpTaskTools(RemoteTaskService((context.applicationContext as MikaApp).remoteTasks))
        // When the usual port is taken, any free port will do: the info file names the one used.
        return (runCatching { McpHttpServer(token, tools, port) }.getOrNull() ?: McpHttpServer(token, tools, 0))
            .also { server = it }
    }

    /** Turns access off: stops the server (the token dies with it) and removes the info file. */
    @Synchronized
    fun turnOff() {
        stopServer()
        infoFile.delete()
        _state.value = State()
        runCatching { context.stopService(Intent(context, McpService::class.java)) }
    }

    private fun stopServer() {
        server?.close()
        server = null
    }

    private fun boot(): String =
        Settings.Global.getInt(context.contentResolver, "boot_count", 0).toString()

    companion object {
        const val DEFAULT_PORT = 8765
    }
}
