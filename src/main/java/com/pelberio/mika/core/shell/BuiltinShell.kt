package com.pelberio.mika.core.shell

/** Why the built-in shell helper could not be brought up. */
enum class BuiltinShellFailure { WifiOff, WirelessDebuggingOff, PairingFailed, ConnectFailed, HelperExited }

/** What the user can do about a [BuiltinShellFailure]; the setup screen maps each to a button. */
enum class BuiltinShellFix { Retry, RePair, OpenWifi, OpenWirelessDebugging, RunUsbCommand }

/** The state of the built-in shell helper that runs with adb shell rights. */
sealed interface BuiltinShellStatus {
    /** Never paired, or the pairing was reset. */
    data object NotSetUp : BuiltinShellStatus

    /** Paired; connecting over adb and starting the helper. */
    data object Starting : BuiltinShellStatus

    /** The helper is attached and answers. */
    data object Running : BuiltinShellStatus

    /** The last attempt failed for [reason]; [fix] is the way out offered to the user. */
    data class Failed(val reason: BuiltinShellFailure, val fix: BuiltinShellFix, val message: String? = null) :
        BuiltinShellStatus
}
