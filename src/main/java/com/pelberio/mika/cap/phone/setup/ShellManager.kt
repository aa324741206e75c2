package com.pelberio.mika.cap.phone.setup

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.pelberio.mika.cap.phone.shell.HelperHub
import com.pelberio.mika.cap.phone.shell.ShellHelper
import com.pelberio.mika.core.adb.AdbConnectPort
import com.pelberio.mika.core.adb.AdbConnectionException
import com.pelberio.mika.core.adb.AdbServiceFinder
import com.pelberio.mika.core.adb.AdbWire
import com.pelberio.mika.core.adb.ConnectCandidates
import com.pelberio.mika.core.adb.PortCache
import com.pelberio.mika.core.shell.BuiltinShellFailure
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.BuiltinShellStatus
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import android.os.Binder
import android.os.IBinder
import android.os.Parcel

/**
 * Brings the built-in shell up over wireless debugging: finds the debugging port
 * ([AdbConnectPort]), connects with this app's paired key and attaches the connection to the
 * [HelperHub] as the shell helper.
 */
class ShellManager internal constructor(
    private val app: Context,
    private val hub: HelperHub,
    private val scope: CoroutineScope,
) {
    private val prefs = app.getSharedPreferences("phone_shell", Context.MODE_PRIVATE)

    /** This app's adb key, made once and kept in filesDir. */
    private val key: String by lazy {
        val file = File(app.filesDir, "adb_key")
        file.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }
            ?: Base64.getUrlEncoder().withoutPadding()
                .encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
                .also { file.parentFile?.mkdirs(); file.writeText(it) }
    }

    /** The wire client with this app's key. */
    internal val wire: AdbWire by lazy { AdbWire(key) }

    private val _status = MutableStateFlow<BuiltinShellStatus>(BuiltinShellStatus.NotSetUp)

    /** The shell's state while no helper is attached. */
    val status: StateFlow<BuiltinShellStatus> = _status.asStateFlow()

    private val _scanningPorts = MutableStateFlow(false)

    /** True while a local port scan runs, so the screen can say so. */
    val scanningPorts: StateFlow<Boolean> = _scanningPorts.asStateFlow()

    /** The USB start script, the fallback when wireless debugging cannot be used. */
    internal val usbScript = UsbStartScript(app, hub)

    /** The mDNS finder, also used to look up the pairing port. */
    internal fun connectFinder(): AdbServiceFinder = NsdFinder(app)

    /** What the last connect attempt found, for diagnostics. */
    @Volatile var lastCandidates: ConnectCandidates? = null
        private set

    /** Whether a pairing succeeded on this install. */
    val paired: Boolean get() = prefs.getBoolean(KEY_PAIRED, false)

    internal fun markPaired() {
        prefs.edit().putBoolean(KEY_PAIRED, true).apply()
    }

    /** Reconnects a phone paired before, in the background. */
    fun reconnectInBackground() {
        if (!paired || hub.shell.value != null) return
        scope.launch { runCatching { connect() } }
    }

    /**
     * Finds the debugging port, connects and attaches the helper. [manualPort] is the port the
     * user typed, if any. Throws [AdbConnectionException] when no port connects.
     */
    suspend fun connect(manualPort: Int? = null): ShellHelper {
        _status.value = BuiltinShellStatus.Starting
        val port = AdbConnectPort(
            property = ::tlsPortProperty,
            finder = NsdFinder(app),
            cache = prefsCache,
            report = { lastCandidates = it },
            manual = { manualPort },
            scanning = { _scanningPorts.value = it },
        )
        val connection = try {
            port.connect { host, p -> wire.open(host, p) }
        } catch (e: AdbConnectionException) {
            _status.value = failure(e)
            throw e
        }
        val helper = AdbShellHelper(connection)
        hub.attach(helper)
        return helper
    }

    /** Forgets the helper, e.g. before a repair. */
    fun disconnect() {
        hub.detach()
        _status.value = if (paired) BuiltinShellStatus.Starting else BuiltinShellStatus.NotSetUp
    }

    /** Forgets the pairing and the helper; the phone has to be paired again. */
    fun unpair() {
        prefs.edit().remove(KEY_PAIRED).apply()
        disconnect()
    }

    /** Marks the shell as failed with [e]'s reason. */
    internal fun fail(e: AdbConnectionException) {
        _status.value = failure(e)
    }

    private fun failure(e: AdbConnectionException): BuiltinShellStatus.Failed = when (e.reason) {
        AdbConnectionException.Reason.UNAUTHORIZED, AdbConnectionException.Reason.TLS_FAILED ->
            BuiltinShellStatus.Failed(BuiltinShellFailure.PairingFailed, BuiltinShellFix.RePair, e.message)
        AdbConnectionException.Reason.PAIRING_FAILED ->
            BuiltinShellStatus.Failed(BuiltinShellFailure.PairingFailed, BuiltinShellFix.Retry, e.message)
        AdbConnectionException.Reason.CONNECT_FAILED ->
            BuiltinShellStatus.Failed(BuiltinShellFailure.ConnectFailed, BuiltinShellFix.RunUsbCommand, e.message)
    }

    private val prefsCache = object : PortCache {
        override fun load(): Int? = prefs.getInt(KEY_PORT, 0).takeIf { it > 0 }
        override fun save(port: Int) {
            prefs.edit().putInt(KEY_PORT, port).apply()
        }
    }

    // adbd publishes its TLS port in this system property while wireless debugging is on.
    private fun tlsPortProperty(): Int? = runCatching {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, "service.adb.tls.port") as String
    }.getOrNull()?.toIntOrNull()

    /** The adb connection as shell helper; its binder answers [HelperHub.EXEC] the same way. */
    private class AdbShellHelper(private val connection: AdbWire.AdbConnection) : ShellHelper {
        private val binder = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                if (code != HelperHub.EXEC) return super.onTransact(code, data, reply, flags)
                reply?.writeString(exec(data.readString().orEmpty()))
                return true
            }
        }

        override fun asBinder(): IBinder = binder

        override fun exec(command: String): String = connection.shell(command)
    }

    private companion object {
        const val KEY_PAIRED = "paired"
        const val KEY_PORT = "tls_port"
    }
}

/** Finds services with Android's network service discovery (mDNS). */
internal class NsdFinder(private val app: Context) : AdbServiceFinder {
    override suspend fun findPorts(type: String, timeoutMs: Long): List<Int> {
        val nsd = app.getSystemService(NsdManager::class.java) ?: return emptyList()
        val ports = mutableSetOf<Int>()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        synchronized(ports) { ports += resolved.port }
                    }
                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}
                })
            }
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
        try {
            // Discovery never ends by itself; whatever resolved within the timeout counts.
            delay(timeoutMs)
        } finally {
            runCatching { nsd.stopServiceDiscovery(listener) }
        }
        return synchronized(ports) { ports.toList() }
    }
}
