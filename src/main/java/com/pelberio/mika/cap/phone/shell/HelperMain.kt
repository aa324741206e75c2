package com.pelberio.mika.cap.phone.shell

import android.content.pm.PackageManager
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.Process
import com.pelberio.mika.core.shell.HelperHandoff

/**
 * The shell helper's entry point, run by the USB start script as
 * `app_process /system/bin HelperMain <package> <uid> <pin> <nonce>` with adb shell rights. It
 * checks that the installed app carries the expected signing pin, offers its binder to the app's
 * HandoffProvider ("attach") and then serves commands until the process is killed.
 */
object HelperMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val (pkg, _, pin, nonce) = args
        Looper.prepareMainLooper()
        // app_process gives no Context; the system context of a fresh ActivityThread serves to read packages.
        val thread = Class.forName("android.app.ActivityThread")
        val context = thread.getMethod("getSystemContext")
            .invoke(thread.getMethod("systemMain").invoke(null)) as android.content.Context
        val signers = context.packageManager.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo?.apkContentsSigners?.map { it.toByteArray() }
        // Refuse to hand shell rights to an app that is not the one that wrote the script.
        check(HelperHandoff.certPin(signers) == pin) { "signing pin mismatch for $pkg" }
        val binder = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                if (code != HelperHub.EXEC) return super.onTransact(code, data, reply, flags)
                reply?.writeString(exec(data.readString().orEmpty()))
                return true
            }
        }
        val extras = Bundle().apply {
            putBinder(HelperHub.KEY_BINDER, binder)
            putString(HelperHub.KEY_NONCE, nonce)
        }
        checkNotNull(attach("$pkg.handoff", extras)) { "the app refused the helper" }
        println("Mika helper running (pid ${Process.myPid()}).")
        Looper.loop()
    }

    private fun exec(command: String): String {
        val p = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()
        return p.inputStream.bufferedReader().readText().also { p.waitFor() }
    }

    /**
     * Calls the provider's "attach" method the way the `content call` shell command does: through
     * the activity manager's external provider access, as the shell package.
     */
    private fun attach(authority: String, extras: Bundle): Bundle? {
        val am = Class.forName("android.app.ActivityManager").getMethod("getService").invoke(null)
        val token: IBinder = Binder()
        val holder = am.javaClass.getMethod(
            "getContentProviderExternal", String::class.java, Int::class.javaPrimitiveType, IBinder::class.java, String::class.java,
        ).invoke(am, authority, 0, token, "mika-helper") ?: return null
        val provider = holder.javaClass.getField("provider").get(holder)
        val call = provider.javaClass.methods.first { it.name == "call" && it.parameterTypes.last() == Bundle::class.java }
        // The signature changed across releases: (pkg, authority, method, arg), then
        // (pkg, feature, authority, method, arg), then (AttributionSource, authority, method, arg).
        val strings = ArrayDeque(
            when (call.parameterTypes.count { it == String::class.java }) {
                5 -> listOf(SHELL, null, authority, "attach", null)
                4 -> listOf(SHELL, authority, "attach", null)
                else -> listOf(authority, "attach", null)
            },
        )
        val callArgs = call.parameterTypes.map { type ->
            when (type) {
                String::class.java -> strings.removeFirst()
                Bundle::class.java -> extras
                else -> Class.forName("android.content.AttributionSource\$Builder")
                    .getConstructor(Int::class.javaPrimitiveType).newInstance(Process.myUid())
                    .let { b -> b.javaClass.getMethod("setPackageName", String::class.java).invoke(b, SHELL) }
                    .let { b -> b.javaClass.getMethod("build").invoke(b) }
            }
        }
        return call.invoke(provider, *callArgs.toTypedArray()) as Bundle?
    }

    private const val SHELL = "com.android.shell"
}
