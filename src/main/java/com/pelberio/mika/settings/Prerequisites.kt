package com.pelberio.mika.settings

import com.pelberio.mika.core.shell.BuiltinShellStatus

/** Something that keeps Mika from working fully, in the order [Prerequisites.check] reports them. */
enum class Problem {
    /** No model is chosen for the main role: Mika cannot chat or act. */
    NoModel,

    /** Android older than 12: phone operation is not available. */
    PhoneUnsupported,

    /** The built-in shell is not running: phone setup is needed. */
    PhoneNotSetUp,

    /** The accessibility service is off or not running. */
    AccessibilityOff,

    /** The app may not post notifications. */
    NotificationsOff,

    /** The attention channel (confirmations, takeovers) is turned down. */
    AttentionLowered,

    /** The result channel is turned down. */
    ResultLowered,

    /** Before Android 13 the agent's input may move focus away from the app in front. */
    FocusMayLeak,
}

/** Works out, from the phone's state, which prerequisites are missing. */
object Prerequisites {

    /** The result of [check]: every problem in order, and those that stop Mika altogether. */
    data class Check(
        val problems: List<Problem>,
        val blockers: Set<Problem>,
    )

    /** Problems that stop every task, not only phone operation. */
    private val BLOCKERS = setOf(Problem.NoModel)

    /**
     * Lists what is missing in a fixed order: model, phone operation (support, setup,
     * accessibility), notifications, then the focus note. Phone checks stop at the first one that
     * fails, since each later step needs the earlier one.
     */
    fun check(status: SystemStatus, hasMainRole: Boolean): Check {
        val problems = buildList {
            if (!hasMainRole) add(Problem.NoModel)
            when {
                status.sdkInt < 31 -> add(Problem.PhoneUnsupported)
                status.builtinShell != BuiltinShellStatus.Running -> add(Problem.PhoneNotSetUp)
                status.accessibility != AccessibilityState.On -> add(Problem.AccessibilityOff)
            }
            if (!status.notificationsAllowed) {
                add(Problem.NotificationsOff)
            } else {
                if (status.attentionLowered) add(Problem.AttentionLowered)
                if (status.resultLowered) add(Problem.ResultLowered)
            }
            if (status.sdkInt in 31..32) add(Problem.FocusMayLeak)
        }
        return Check(problems, problems.filter { it in BLOCKERS }.toSet())
    }
}
