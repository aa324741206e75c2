package com.pelberio.mika.core.shell

/** The phone setup checklist, in the order the user works through it. */
enum class SetupStep { DeveloperOptions, UsbDebugging, Accessibility, WirelessDebugging, PairingCode, Connect }

/** What the setup screen shows as a whole. */
enum class SetupPhase { Guide, Working, Success, Failed }

/** How one checklist row is drawn. */
enum class StepMark { Todo, Current, Done, Skipped, Failed }

/** Why the pairing notification cannot reach the user. */
enum class PairingNotifyIssue { NotificationsOff, Lowered }

/** Where pairing and connecting stand. */
enum class PairingState { Idle, Waiting, Pairing, Connecting, Connected, Failed }

/**
 * The phone's settings that the checklist reads, plus the pairing progress. Refreshed by the
 * phone services while the setup screen watches it.
 */
data class PairingDiscovery(
    val developerOptions: Boolean = false,
    val usbDebugging: Boolean = false,
    val wirelessDebugging: Boolean = false,
    val wifi: Boolean = false,
    val state: PairingState = PairingState.Idle,
    /** Why the last pairing or connect failed, in the user's words. */
    val message: String? = null,
)

/** Whether notifications reach the user, and how loudly. */
data class NotificationState(val allowed: Boolean, val heads: Boolean, val ringAlarm: Boolean)

/** Everything [PhoneSetupFlow.view] decides from; built by `about.setupInputs`. */
data class SetupInputs(
    val sdkInt: Int,
    val shell: BuiltinShellStatus,
    val accessibilityOn: Boolean,
    val notifications: NotificationState,
    val discovery: PairingDiscovery,
    val repairing: Boolean,
    val accessibilitySkipped: Boolean,
    val confirmed: Set<SetupStep>,
    val revisit: SetupStep?,
    val stalledMs: Long,
    val usbAsked: Boolean,
)

/** One checklist row; [fix] is set on the failed row. */
data class StepItem(val step: SetupStep, val mark: StepMark, val fix: BuiltinShellFix? = null)

/** What the setup screen draws. */
data class SetupView(
    val phase: SetupPhase,
    val steps: List<StepItem>,
    /** The step the user works on; null once everything is done. */
    val current: SetupStep?,
    val usbFallback: Boolean,
    val notifyIssue: PairingNotifyIssue?,
    val notifications: NotificationState,
    val failureMessage: String?,
)

/** Derives the setup checklist from the phone's state. Pure, so every state can be checked. */
object PhoneSetupFlow {
    /** Steps with a "turned on, next" button, because some phones report these settings late. */
    val CONFIRMABLE = setOf(SetupStep.DeveloperOptions, SetupStep.UsbDebugging, SetupStep.WirelessDebugging)

    /** How long a step may stall before the USB command is offered. */
    const val STALL_MS = 45_000L

    /** Whether the phone's state shows [step] as done, leaving the user's confirmations aside. */
    fun detected(step: SetupStep, inputs: SetupInputs): Boolean {
        val d = inputs.discovery
        val running = inputs.shell == BuiltinShellStatus.Running
        return when (step) {
            SetupStep.DeveloperOptions -> d.developerOptions || running
            SetupStep.UsbDebugging -> d.usbDebugging || running
            SetupStep.Accessibility -> inputs.accessibilityOn
            SetupStep.WirelessDebugging -> d.wirelessDebugging || running
            SetupStep.PairingCode ->
                running || d.state == PairingState.Connecting || d.state == PairingState.Connected
            SetupStep.Connect -> running
        }
    }

    /** The view for [inputs]. */
    fun view(inputs: SetupInputs): SetupView {
        val shell = inputs.shell
        val d = inputs.discovery
        val phase = when {
            // Pairing's own progress counts too, so success shows before the next status refresh.
            shell == BuiltinShellStatus.Running || d.state == PairingState.Connected -> SetupPhase.Success
            d.state == PairingState.Failed -> SetupPhase.Failed
            inputs.repairing || d.state == PairingState.Pairing || d.state == PairingState.Connecting ||
                shell == BuiltinShellStatus.Starting -> SetupPhase.Working
            else -> SetupPhase.Guide
        }
        fun done(step: SetupStep) = detected(step, inputs) || step in inputs.confirmed
        val skipped = { step: SetupStep ->
            step == SetupStep.Accessibility && inputs.accessibilitySkipped && !inputs.accessibilityOn
        }
        val firstOpen = SetupStep.entries.firstOrNull { !done(it) && !skipped(it) }
        // A revisited step is shown as the current one while the user looks at it again.
        val current = inputs.revisit ?: firstOpen
        val failedFix = (shell as? BuiltinShellStatus.Failed)?.fix
            ?: BuiltinShellFix.RePair.takeIf { d.state == PairingState.Failed }
        val steps = SetupStep.entries.map { step ->
            when {
                step == current && (phase == SetupPhase.Failed || failedFix != null && shell is BuiltinShellStatus.Failed) ->
                    StepItem(step, StepMark.Failed, failedFix)
                step == current -> StepItem(step, StepMark.Current)
                done(step) -> StepItem(step, StepMark.Done)
                skipped(step) -> StepItem(step, StepMark.Skipped)
                else -> StepItem(step, StepMark.Todo)
            }
        }
        val n = inputs.notifications
        val notifyIssue = when {
            !n.allowed -> PairingNotifyIssue.NotificationsOff
            !n.heads && !n.ringAlarm -> PairingNotifyIssue.Lowered
            else -> null
        }
        val stalled = inputs.stalledMs >= STALL_MS
        val usbFallback = phase != SetupPhase.Success &&
            (inputs.usbAsked || stalled || failedFix == BuiltinShellFix.RunUsbCommand)
        val message = d.message.takeIf { phase == SetupPhase.Failed }
            ?: (shell as? BuiltinShellStatus.Failed)?.message.takeIf { phase == SetupPhase.Failed }
        return SetupView(phase, steps, current, usbFallback, notifyIssue, n, message)
    }

    /**
     * The step the flow may get stuck on, used to time a stall: the pairing and connect steps
     * depend on the network, every other step only on the user.
     */
    fun stallPoint(view: SetupView): SetupStep? =
        view.current?.takeIf {
            view.phase != SetupPhase.Success && (it == SetupStep.PairingCode || it == SetupStep.Connect)
        }
}
