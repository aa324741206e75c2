package com.pelberio.mika.cap.phone

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import com.pelberio.mika.cap.phone.setup.PairingCoordinator
import com.pelberio.mika.cap.phone.setup.ShellManager
import com.pelberio.mika.cap.phone.shell.HelperHub
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.PairingDiscovery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

/**
 * The phone-operation services, one set per process: the shell helper hub, pairing over
 * wireless debugging, the USB start script and the setup prompt.
 */
class PhoneServices private constructor(context: Context) {
    private val app = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Where shell helpers attach. */
    val hub = HelperHub()

    /** Connecting over adb, the helper's state and the USB start script. */
    val shellManager = ShellManager(app, hub, scope)

    /** The built-in shell's state: Running whenever a helper is attached. */
    val builtinShell: StateFlow<BuiltinShellStatus> =
        combine(hub.shell, shellManager.status) { shell, status -> if (shell != null) BuiltinShellStatus.Running else status }
            .stateIn(scope, SharingStarted.Eagerly, shellManager.status.value)

    /** Pairing with wireless debugging, driven by the setup screen. */
    val pairing = PairingCoordinator(app, shellManager, scope)

    /** What the setup checklist watches. */
    val shellControl = ShellControl(app, pairing, scope)

    /** Whether to prompt for phone setup, and whether its guide was seen. */
    val setupPrompt = SetupPrompt(app, builtinShell, scope)

    init {
        shellManager.usbScript.start()
        // A phone paired before gets its helper back without the user's help.
        shellManager.reconnectInBackground()
    }

    companion object {
        @Volatile private var instance: PhoneServices? = null

        /** The process-wide services (made again only for a new Application, as each test has). */
        fun of(context: Context): PhoneServices {
            val app = context.applicationContext
            instance?.takeIf { it.app === app }?.let { return it }
            return synchronized(this) {
                instance?.takeIf { it.app === app } ?: PhoneServices(app).also { instance = it }
            }
        }
    }
}

/** Reads the phone's debugging settings for the setup checklist while someone watches them. */
class ShellControl internal constructor(
    private val app: Context,
    pairing: PairingCoordinator,
    scope: CoroutineScope,
) {
    // Polled, because Android sends no broadcast when these settings change.
    private val settings = flow {
        while (true) {
            emit(read())
            delay(1000L)
        }
    }

    /** The phone's settings combined with the pairing progress. */
    val pairingDiscovery: StateFlow<PairingDiscovery> =
        combine(settings, pairing.progress) { s, p -> s.copy(state = p.state, message = p.message) }
            .stateIn(scope, SharingStarted.WhileSubscribed(5000L), read())

    private fun read(): PairingDiscovery {
        val resolver = app.contentResolver
        fun global(name: String) = runCatching { Settings.Global.getInt(resolver, name, 0) == 1 }.getOrDefault(false)
        val wifi = runCatching { app.getSystemService(WifiManager::class.java)?.isWifiEnabled == true }.getOrDefault(false)
        return PairingDiscovery(
            developerOptions = global(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED),
            usbDebugging = global(Settings.Global.ADB_ENABLED),
            // Settings.Global.ADB_WIFI_ENABLED is hidden; its name is stable since Android 11.
            wirelessDebugging = Build.VERSION.SDK_INT >= 30 && global("adb_wifi_enabled"),
            wifi = wifi,
        )
    }
}

/** The prompt to set up phone operation, and whether the user already went through its guide. */
class SetupPrompt internal constructor(
    app: Context,
    builtinShell: StateFlow<BuiltinShellStatus>,
    scope: CoroutineScope,
) {
    private val prefs = app.getSharedPreferences("phone_setup", Context.MODE_PRIVATE)
    private val cleared = MutableStateFlow(false)

    /** True on API 31+ while the built-in shell is not running and the prompt was not cleared. */
    val needed: StateFlow<Boolean> =
        combine(builtinShell, cleared) { status, c -> wanted(status, c) }
            .stateIn(scope, SharingStarted.Eagerly, wanted(builtinShell.value, false))

    /** Whether the phone setup guide was shown through to its end once. */
    fun guideSeen(): Boolean = prefs.getBoolean(KEY_GUIDE_SEEN, false)

    /** Records that the guide was seen, so onboarding does not show it again. */
    fun markGuideSeen() {
        prefs.edit().putBoolean(KEY_GUIDE_SEEN, true).apply()
    }

    /** Drops the prompt after setup succeeded. */
    fun clear() {
        cleared.value = true
    }

    private fun wanted(status: BuiltinShellStatus, cleared: Boolean) =
        !cleared && Build.VERSION.SDK_INT >= 31 && status != BuiltinShellStatus.Running

    private companion object {
        const val KEY_GUIDE_SEEN = "guide_seen"
    }
}
