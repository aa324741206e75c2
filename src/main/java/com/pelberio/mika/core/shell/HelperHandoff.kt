package com.pelberio.mika.core.shell

import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

/**
 * How a shell helper started over USB finds its way back to the app: the command the user runs,
 * the provider URI that serves the start script, and the script itself.
 */
object HelperHandoff {
    /** The provider authority's suffix; the manifest declares `<package>.handoff`. */
    private const val AUTHORITY_SUFFIX = ".handoff"

    /** The main class app_process runs inside the app's APK. */
    const val HELPER_MAIN = "com.pelberio.mika.cap.phone.shell.HelperMain"

    /** The URI HandoffProvider serves the start script under. */
    fun usbScriptUri(packageName: String): String = "content://$packageName$AUTHORITY_SUFFIX/usb-start.sh"

    /** The command to run on a computer with the phone on USB; it pipes the served script into sh. */
    fun usbProviderCommand(packageName: String): String =
        "adb shell \"content read --uri ${usbScriptUri(packageName)} | sh\""

    /** Emits once now and again whenever the helper or its nonce changes, so the script is rewritten. */
    fun usbScriptWrites(shell: StateFlow<*>, nonceResets: StateFlow<*>): Flow<Unit> =
        combine(shell, nonceResets) { _, _ -> }

    /**
     * The start script: checks that it runs as adb shell or root, then starts the helper from
     * [apkPath] with the app's package, uid, signing pin and the nonce it must present.
     * [reserve] asks for a second nonce so a running helper keeps its own.
     */
    fun usbFile(
        reserve: Boolean,
        apkPath: String,
        packageName: String,
        uid: Int,
        certPin: () -> String,
        nonce: (Boolean) -> String,
        scriptPath: String,
    ): String {
        val pin = certPin()
        val token = nonce(reserve)
        return buildString {
            appendLine("#!/system/bin/sh")
            appendLine("# Starts Mika's shell helper with adb shell rights. Written by the app to $scriptPath.")
            appendLine("uid=\$(id -u)")
            appendLine("if [ \"\$uid\" != 2000 ] && [ \"\$uid\" != 0 ]; then echo 'Run this through adb shell.'; exit 1; fi")
            appendLine(
                "CLASSPATH=${quote(apkPath)} nohup app_process /system/bin $HELPER_MAIN " +
                    "${quote(packageName)} $uid ${quote(pin)} ${quote(token)} >/dev/null 2>&1 &",
            )
            appendLine("echo 'Mika helper starting.'")
        }
    }

    /** SHA-256 of the first signing certificate, base64; null when there is none. */
    fun certPin(signers: List<ByteArray>?): String? {
        val cert = signers?.firstOrNull() ?: return null
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(cert))
    }

    // Single quotes stop the shell from expanding anything inside a value.
    private fun quote(s: String): String = "'" + s.replace("'", "'\\''") + "'"
}
