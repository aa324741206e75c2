/*
 * Turns the phone's status and the setup screen's state into a plain-text report a user can paste
 * into a bug report. setupInputs maps a SystemStatus and the screen's own values into SetupInputs.
 * DiagnosticsCollector.collect gathers titled sections of name/value pairs from package info,
 * Build, the status and PhoneServices' shell manager, and from PhoneSetupFlow's view of the inputs
 * when they are passed. Diagnostics.render flattens the resulting DiagnosticsReport into text.
 * Nothing is stored between calls; the report value is all that passes from collect to render.
 */
package com.pelberio.mika.about

import android.content.Context
import android.os.Build
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.NotificationState
import com.pelberio.mika.core.shell.PairingDiscovery
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.shell.SetupInputs
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.settings.AccessibilityState
import com.pelberio.mika.settings.SystemStatus

/** Builds the phone setup's inputs from the status and the screen's own state. */
fun setupInputs(
    status: SystemStatus,
    discovery: PairingDiscovery,
    repairing: Boolean,
    accessibilitySkipped: Boolean,
    confirmed: Set<SetupStep>,
    revisit: SetupStep?,
    stalledMs: Long,
    usbAsked: Boolean,
): SetupInputs = SetupInputs(
    sdkInt = status.sdkInt,
    shell = status.builtinShell,
    accessibilityOn = status.accessibility == AccessibilityState.On,
    notifications = NotificationState(
        allowed = status.notificationsAllowed,
        heads = !status.pairingLowered,
        // A lowered pairing channel can still ring when it is set to alarm; the status does not tell.
        ringAlarm = false,
    ),
    discovery = discovery,
    repairing = repairing,
    accessibilitySkipped = accessibilitySkipped,
    confirmed = confirmed,
    revisit = revisit,
    stalledMs = stalledMs,
    usbAsked = usbAsked,
)

/** What a diagnostics report holds: titled sections of name/value lines. */
data class DiagnosticsReport(val sections: List<Pair<String, List<Pair<String, String>>>>)

/** Renders a diagnostics report as plain text the user can copy into a bug report. */
object Diagnostics {
    /** One "## section" per part, then "name: value" lines. */
    fun render(report: DiagnosticsReport): String = buildString {
        // A blank line goes before every section but the first, and trimEnd drops the last
        // newline; sections A with line x=1 and an empty B render as "## A", "x: 1", "", "## B".
        report.sections.forEachIndexed { i, (title, lines) ->
            if (i > 0) appendLine()
            appendLine("## $title")
            lines.forEach { (name, value) -> appendLine("$name: $value") }
        }
    }.trimEnd()
}

/** Gathers the facts a diagnostics report shows; device and app state only, nothing personal. */
object DiagnosticsCollector {
    /** Collects the report; [inputs] adds the phone setup's view when the setup screen asks. */
    fun collect(context: Context, status: SystemStatus, inputs: SetupInputs? = null): DiagnosticsReport {
        // getPackageInfo throws when the package is not found; runCatching turns that into null,
        // so the version line reads "?".
        val pkg = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
        val phone = PhoneServices.of(context)
        // Sections are rendered in the order they are added: App, Device, Status, Wireless
        // debugging, then Setup.
        val sections = mutableListOf<Pair<String, List<Pair<String, String>>>>()
        sections += "App" to listOf(
            "version" to (pkg?.versionName ?: "?"),
            "package" to context.packageName,
        )
        sections += "Device" to listOf(
            "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "android" to "${Build.VERSION.RELEASE} (API ${status.sdkInt})",
            "abis" to Build.SUPPORTED_ABIS.joinToString(),
        )
        // The notification flag reads "allowed" or "off", and the three channel flags read true or
        // false.
        sections += "Status" to listOf(
            "built-in shell" to shellText(status.builtinShell),
            "accessibility" to status.accessibility.name,
            "notifications" to if (status.notificationsAllowed) "allowed" else "off",
            "attention channel lowered" to status.attentionLowered.toString(),
            "result channel lowered" to status.resultLowered.toString(),
            "pairing channel lowered" to status.pairingLowered.toString(),
        )
        // "helper attached" is true whenever the hub's shell flow currently holds a non-null
        // value.
        val adb = mutableListOf(
            "paired" to phone.shellManager.paired.toString(),
            "helper attached" to (phone.hub.shell.value != null).toString(),
        )
        // Connection details are shown only after the shell manager has recorded candidates; until
        // then the section has just the two lines above.
        phone.shellManager.lastCandidates?.let { c ->
            adb += "last connect" to if (c.success) "connected" else "failed"
            adb += "candidates" to "cache ${c.cache}, property ${c.property}, mDNS ${c.mdns}, manual ${c.manual}"
            // The port scan line is added only when a scan actually ran.
            if (c.scanned) adb += "port scan" to "${c.scanOpen} open, ${c.scanAdb} adb"
        }
        sections += "Wireless debugging" to adb
        // The Setup section exists only when the setup screen passes its inputs.
        inputs?.let { i ->
            val view = PhoneSetupFlow.view(i)
            val d = i.discovery
            // Stalled time is cut to whole seconds by integer division, so 2500 ms reads "2 s";
            // the pairing state gets its message in parentheses when there is one.
            sections += "Setup" to listOf(
                "phase" to view.phase.name,
                "current step" to (view.current?.name ?: "none"),
                "steps" to view.steps.joinToString { "${it.step.name}=${it.mark.name}" },
                "developer options" to d.developerOptions.toString(),
                "usb debugging" to d.usbDebugging.toString(),
                "wireless debugging" to d.wirelessDebugging.toString(),
                "wifi" to d.wifi.toString(),
                "pairing" to d.state.name + (d.message?.let { " ($it)" } ?: ""),
                "stalled" to "${i.stalledMs / 1000} s",
                "usb fallback" to view.usbFallback.toString(),
            )
        }
        return DiagnosticsReport(sections)
    }

    /**
     * Only a failed shell gets a custom text, its reason name plus any message; every other status
     * relies on its own toString.
     */
    private fun shellText(s: BuiltinShellStatus): String = when (s) {
        is BuiltinShellStatus.Failed -> "failed: ${s.reason.name}" + (s.message?.let { " ($it)" } ?: "")
        else -> s.toString()
    }
}
