package com.pelberio.mika.settings

import android.content.Context
import com.pelberio.mika.core.shell.BuiltinShellStatus

/** Whether Mika's accessibility service is switched on and running. */
enum class AccessibilityState {
    /** Enabled in system settings and connected. */
    On,

    /** Not enabled in system settings. */
    Off,

    /** Enabled in system settings but not running (killed or crashed). */
    Stuck,
}

/**
 * A snapshot of the phone state that Mika's features depend on. Read by the chat, settings,
 * phone setup and diagnostics; produced by [SystemStatusMonitor].
 */
data class SystemStatus(
    val sdkInt: Int,
    val builtinShell: BuiltinShellStatus,
    val accessibility: AccessibilityState,
    /** The app may post notifications at all. */
    val notificationsAllowed: Boolean,
    /** The channel that asks the user to act (confirmations, takeovers) is turned down. */
    val attentionLowered: Boolean,
    /** The channel that reports finished tasks is turned down. */
    val resultLowered: Boolean,
    /** The channel that carries the wireless-debugging pairing code entry is turned down. */
    val pairingLowered: Boolean,
) {
    companion object {
        /** The process-wide monitor of the phone's state. */
        fun observe(context: Context): SystemStatusMonitor = SystemStatusMonitor.shared(context)
    }
}

/** What the notifications row and page show: one summary plus each channel's state. */
data class NotificationOverview(
    val summary: Summary,
    val attentionOn: Boolean,
    val resultOn: Boolean,
    val pairingOn: Boolean,
) {
    /** Overall state of the app's notifications. */
    enum class Summary { On, Partial, Off }
}

/** Folds [status]'s notification fields into the overview the settings show. */
fun notificationOverview(status: SystemStatus): NotificationOverview {
    val on = status.notificationsAllowed
    val overview = NotificationOverview(
        summary = NotificationOverview.Summary.On,
        attentionOn = on && !status.attentionLowered,
        resultOn = on && !status.resultLowered,
        pairingOn = on && !status.pairingLowered,
    )
    val summary = when {
        !on -> NotificationOverview.Summary.Off
        overview.attentionOn && overview.resultOn && overview.pairingOn -> NotificationOverview.Summary.On
        else -> NotificationOverview.Summary.Partial
    }
    return overview.copy(summary = summary)
}
