package com.pelberio.mika.cap.phone.shell

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** A shell running with adb shell rights that runs commands for the app. */
interface ShellHelper : IInterface {
    /** Runs [command] with `sh -c` and returns its standard output. */
    fun exec(command: String): String
}

/**
 * Holds the one attached shell helper and the nonces a starting helper must present. Helpers
 * come from adb (after pairing) or through HandoffProvider (after the USB command).
 */
class HelperHub {
    private val _shell = MutableStateFlow<ShellHelper?>(null)

    /** The attached helper; null while none runs. */
    val shell: StateFlow<ShellHelper?> = _shell.asStateFlow()

    private val _nonceResets = MutableStateFlow(0L)

    /** Counts nonce changes, so the USB start script is rewritten with the fresh one. */
    val nonceResets: StateFlow<Long> = _nonceResets.asStateFlow()

    private val random = SecureRandom()
    private var nonce: String = newNonce()
    private var reserveNonce: String? = null

    /** The nonce for the start script; [reserve] issues a second one so a running helper keeps its own. */
    @Synchronized
    fun scriptNonce(reserve: Boolean): String {
        if (!reserve) return nonce
        return reserveNonce ?: newNonce().also { reserveNonce = it }
    }

    /** Attaches [helper] directly (the adb route, where pairing already proved the phone). */
    fun attach(helper: ShellHelper) {
        _shell.value = helper
    }

    /** Drops [helper] if it is the attached one, e.g. once it stopped answering. */
    fun detach(helper: ShellHelper? = _shell.value) {
        _shell.compareAndSet(helper, null)
    }

    /**
     * A helper started from adb shell offers its binder through HandoffProvider. Only adb shell
     * (uid 2000) or root with a current nonce is accepted; a used nonce is replaced at once.
     */
    @Synchronized
    fun offer(extras: Bundle?, uid: Int, pid: Int): Bundle? {
        if (uid != 2000 && uid != 0) return null
        val binder = extras?.getBinder(KEY_BINDER) ?: return null
        val offered = extras.getString(KEY_NONCE) ?: return null
        if (offered != nonce && offered != reserveNonce) return null
        nonce = newNonce()
        reserveNonce = null
        _nonceResets.value += 1
        _shell.value = BinderShell(binder)
        return Bundle().apply { putInt(KEY_PID, pid) }
    }

    private fun newNonce(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(18).also(random::nextBytes))

    /** Calls a helper's binder: transaction [EXEC] takes a command string and replies with the output. */
    private class BinderShell(private val binder: IBinder) : ShellHelper {
        override fun asBinder(): IBinder = binder

        override fun exec(command: String): String {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeString(command)
                binder.transact(EXEC, data, reply, 0)
                return reply.readString().orEmpty()
            } finally {
                data.recycle()
                reply.recycle()
            }
        }
    }

    companion object {
        const val KEY_BINDER = "binder"
        const val KEY_NONCE = "nonce"
        const val KEY_PID = "pid"
        const val EXEC = Binder.FIRST_CALL_TRANSACTION
    }
}
