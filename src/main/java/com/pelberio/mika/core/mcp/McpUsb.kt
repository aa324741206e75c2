package com.pelberio.mika.core.mcp

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The "computer access over USB" connect file and script: renders the JSON a computer needs to reach
 * Mika's MCP server, the adb forward command, and the shell script that turns access on and off.
 *
 * Pure: the caller hands in the live port/token/boot value.
 */
object McpUsb {
    /** Name of the connect script. */
    const val SCRIPT = "connect-computer.sh"

    /**
     * The connect info as pretty-printed JSON, ending with a newline. `boot` is echoed back so the
     * connect script can tell that the info file was written for its own request.
     */
    fun info(
        port: Int,
        token: String,
        boot: String,
    ): String =
        pretty.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                put("api_version", 1)
                // These loopback URLs reach the phone only after forward() maps the same port,
                // e.g. port 8765 gives `adb forward tcp:8765 tcp:8765`.
                put("api_url", "http://127.0.0.1:$port/api/v1")
                put("transport", "streamable-http")
                put("url", "http://127.0.0.1:$port/mcp")
                // The token appears twice: as a ready Bearer header and as the raw "token" field.
                putJsonObject("headers") { put("Authorization", "Bearer $token") }
                put("token", token)
                put("port", port)
                put("forward", forward(port))
                // The script waits until this line matches the boot_count it read, so an info file
                // left from an earlier boot is not taken as the answer. This must stay a quoted
                // string value under this key.
                put("boot", boot)
            },
        ) + "\n"

    /** The adb command that forwards the computer's port to the same port on the phone. */
    fun forward(port: Int) = "adb forward tcp:$port tcp:$port"

    /**
     * The connect script, run from a computer with `adb shell sh <scriptPath>`.
     *
     * Without arguments it warms up the phone-control helper, asks Mika to turn access on, waits until
     * the info file carries the current boot_count, then prints the forward command and the info file.
     * With `off` it asks Mika to turn access off and waits until the info file is gone.
     * When [helperStartCommand] is null the helper script at [helperScript] is run instead, if present.
     */
    fun script(
        scriptPath: String,
        helperScript: String,
        infoPath: String,
        component: String,
        onAction: String,
        offAction: String,
        port: Int,
        helperStartCommand: String? = null,
    ): String {
        // The parentheses, or the if...fi, make the script's `|| echo` cover the whole warm-up. A
        // failing helper then only prints a notice.
        val warm =
            if (helperStartCommand == null) {
                // Fall back to running the helper script, if it exists.
                "if [ -f ${quote(helperScript)} ]; then sh ${quote(helperScript)}; fi"
            } else {
                "($helperStartCommand)"
            }
        // This command is shown to the user in both the on and off messages. scriptPath is printed
        // as is, unquoted.
        val command = "adb shell sh $scriptPath"
        return """
            |#!/system/bin/sh
            |# Written by Mika. Lets AI tools on a computer use Mika over USB: $command   (turn off: $command off)
            |if [ "${'$'}(id -u)" != "2000" ]; then
            |  echo "Run this from a computer over USB: $command"
            |  exit 1
            |fi
            |info=${quote(infoPath)}
            |if [ "${'$'}1" = "off" ]; then
            |  out=${'$'}(am start-foreground-service -n ${quote(component)} -a ${quote(offAction)} 2>&1)
            |  case "${'$'}out" in *rror*|*xception*) echo "${'$'}out"; exit 1 ;; esac
            |  i=0
            |  while [ -f "${'$'}info" ]; do
            |    i=${'$'}((i + 1))
            |    if [ ${'$'}i -gt 10 ]; then echo "Mika did not confirm. Open Mika > Settings > Computer access (MCP) and turn off USB there."; exit 1; fi
            |    sleep 1
            |  done
            |  echo "Computer access over USB is off. The old token no longer works."
            |  exit 0
            |fi
            |$warm || echo "Phone control is not ready yet; tasks that operate apps wait until it is."
            |boot=${'$'}(settings get global boot_count 2>/dev/null)
            |out=${'$'}(am start-foreground-service -n ${quote(component)} -a ${quote(onAction)} 2>&1)
            |case "${'$'}out" in *rror*|*xception*) echo "${'$'}out"; echo "Is Mika installed and up to date?"; exit 1 ;; esac
            |i=0
            |until grep -q "\"boot\": *\"${'$'}boot\"" "${'$'}info" 2>/dev/null; do
            |  i=${'$'}((i + 1))
            |  if [ ${'$'}i -gt 15 ]; then echo "Mika did not open the connection. Open Mika > Settings > Computer access (MCP) to see why, then run this again."; exit 1; fi
            |  sleep 1
            |done
            |echo "Computer access over USB is on. On the computer, run: ${forward(port)}"
            |echo "Then add this MCP server (Streamable HTTP) to your AI tool:"
            |cat "${'$'}info"
            |""".trimMargin()
    }

    /** Single-quotes [s] for the shell. */
    private fun quote(s: String) = "'" + s.replace("'", "'\\''") + "'"

    /**
     * prettyPrint writes one space after each colon. The script's grep pattern allows any number
     * of spaces there.
     */
    private val pretty = Json { prettyPrint = true }

    const val INFO_FILE = "mcp-usb.json"
}
