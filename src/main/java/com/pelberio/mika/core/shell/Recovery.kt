package com.pelberio.mika.core.shell

import kotlinx.coroutines.flow.StateFlow

/** What the built-in shell may restore on its own after it or the phone restarts. */
enum class RecoveryCapability {
    /** Turn the accessibility service back on. */
    Accessibility,

    /** Keep Mika off battery optimisation. */
    BatteryWhitelist,

    /** Restore phone operation after a reboot. */
    RestoreAfterReboot,

    /** Switch wireless debugging on when it is needed. */
    AutoWirelessDebugging,
}

/**
 * The user's answers: [applied] capabilities are on; [declined] ones were asked about and refused.
 */
data class RecoveryConsent(
    val applied: Set<RecoveryCapability> = emptySet(),
    val declined: Set<RecoveryCapability> = emptySet(),
) {
    fun isApplied(c: RecoveryCapability): Boolean = c in applied

    /** True unless the user declined [c]. */
    fun wants(c: RecoveryCapability): Boolean = c !in declined

    /** This consent with [c] switched [on] (and no longer declined) or off (declined). */
    fun with(c: RecoveryCapability, on: Boolean): RecoveryConsent =
        if (on) RecoveryConsent(applied + c, declined - c) else RecoveryConsent(applied - c, declined + c)
}

/** Where recovery consent is kept. */
interface RecoveryConsentStore {
    val consent: StateFlow<RecoveryConsent>
    fun save(consent: RecoveryConsent)
}

/** How the last restore after a reboot went. */
enum class RestoreOutcome { Restored, Partial, Failed }

/** How the accessibility service was lost. */
enum class A11yLoss {
    /** The system stopped it (crash or memory). */
    Killed,

    /** Switched off in system settings. */
    TurnedOff,

    /** Lost over an app update. */
    AppUpdated,
}

/** One loss of the accessibility service, at [atMs] (wall clock). */
data class A11yLossRecord(val loss: A11yLoss, val atMs: Long)
