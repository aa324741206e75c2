/*
 * Renders the body of one phone-setup step as a sequence of texts and pill buttons, chosen only
 * from the step and a SetupView snapshot. Every user action is passed out through the callback
 * parameters, and nothing here changes state itself. Sections come in a fixed order: the step
 * text, the failure card and its fix, the suspect notice, the pairing-code notification help, then
 * the step's buttons, manual code entry and the revisit link. The flags showNotifyFix,
 * showA11ySkip and view.failure decide which button is drawn as primary.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.shell.BuiltinShellFailure
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.PairingNotifyIssue
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.shell.SetupPhase
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupView
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * The two nullable callbacks act as switches: a null onDiagnostics hides the diagnostics link on
 * failure, and a null onConnectPort hides the port entry after a failed connect.
 */
@Composable
internal fun CurrentStepBody(
    step: SetupStep,
    view: SetupView,
    onAction: (SetupStep) -> Unit,
    onFix: (BuiltinShellFix) -> Unit,
    onAllowNotifications: () -> Unit,
    onOpenPairingChannel: () -> Unit,
    headsUpLowered: Boolean,
    onOpenHeadsUp: () -> Unit,
    onConfirm: (SetupStep) -> Unit,
    onManualCode: (String, Int) -> Unit,
    onAppInfo: () -> Unit,
    onSkipAccessibility: () -> Unit,
    onGoBack: (SetupStep?) -> Unit,
    onDiagnostics: (() -> Unit)?,
    onConnectPort: ((Int) -> Unit)?,
) {
    // copy.body is always shown, while a null copy.action means the step gets no "setup-action"
    // button further down.
    val copy = PhoneSetupCopy.step(step)
    Text(
        copy.body,
        modifier = Modifier.padding(top = 2.dp),
        style = MikaType.caption,
        color = MikaTheme.colors.ink2,
    )
    // Everything in this block appears only while view.failure is non-null, and a non-null failure
    // also removes the main action button further down.
    view.failure?.let { failure ->
        val failureCopy = PhoneSetupCopy.failure(failure.reason)
        Column(
            Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .background(MikaTheme.colors.badSoft, RoundedCornerShape(12.dp))
                .padding(12.dp)
        ) {
            Text(failureCopy.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = MikaTheme.colors.bad)
            Text(
                failureCopy.body,
                modifier = Modifier.padding(top = 2.dp),
                fontSize = 13.sp,
                lineHeight = 18.sp,
                color = MikaTheme.colors.ink2,
            )
        }
        val fix = failure.fix
        // Only the pairing of RunUsbCommand with view.usbFallback hides the fix button. For
        // example, RunUsbCommand with usbFallback false shows it, and with usbFallback true hides
        // it. Any other fix is always shown, and always as primary.
        if (fix != BuiltinShellFix.RunUsbCommand || !view.usbFallback) {
            PillButton(PhoneSetupCopy.fixLabel(fix), true, "setup-fix") { onFix(fix) }
        }
        // The port entry needs all three conditions at once: the Connect step, the ConnectFailed
        // reason and a supplied onConnectPort.
        if (step == SetupStep.Connect &&
            failure.reason == BuiltinShellFailure.ConnectFailed && onConnectPort != null) {
            ConnectPort(onConnectPort)
        }
        // 失败时给诊断入口。
        if (view.phase == SetupPhase.Failed && onDiagnostics != null) {
            LinkText(PhoneSetupCopy.DIAGNOSTICS, "setup-diagnostics-failed", onDiagnostics)
        }
    }
    // The suspect notice does not depend on a failure, so both cards can be on screen together.
    view.suspect?.let { suspect ->
        Text(
            PhoneSetupCopy.suspect(suspect),
            modifier = Modifier.padding(top = 10.dp).fillMaxWidth()
                .background(MikaTheme.colors.warnSoft, RoundedCornerShape(12.dp))
                .padding(12.dp).testTag("setup-suspect"),
            fontSize = 13.sp,
            lineHeight = 18.sp,
            color = MikaTheme.colors.ink,
        )
        // Going back to the suspected step is the primary button only while no failure is displayed.
        PillButton(
            PhoneSetupCopy.goBackTo(suspect.step),
            primary = view.failure == null,
            tag = "setup-suspect-back",
        ) { onGoBack(suspect.step) }
    }
    // True only on the pairing step when notifications are still needed and the code is not read
    // automatically. It makes the notification fix buttons primary and the main action secondary.
    val showNotifyFix = step == SetupStep.PairingCode && view.needsNotifications && !view.autoRead
    // 配对步按“查到的档”给补救入口：区分“没开频道”/“没通知权限”且走不同跳转。
    if (step == SetupStep.PairingCode) {
        // NeedNotifications and ChannelOff share the tag "setup-notify-fix" but call different
        // callbacks. A null issue draws nothing here.
        when (view.notifyIssue) {
            PairingNotifyIssue.NeedNotifications -> {
                Text(
                    PhoneSetupCopy.NEED_NOTIFICATIONS,
                    modifier = Modifier.padding(top = 8.dp),
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    color = MikaTheme.colors.warn,
                )
                PillButton(
                    PhoneSetupCopy.ALLOW_NOTIFICATIONS,
                    primary = showNotifyFix,
                    tag = "setup-notify-fix",
                    onClick = onAllowNotifications,
                )
            }
            PairingNotifyIssue.ChannelOff -> {
                Text(
                    PhoneSetupCopy.PAIRING_CHANNEL_OFF,
                    modifier = Modifier.padding(top = 8.dp),
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    color = MikaTheme.colors.warn,
                )
                PillButton(
                    PhoneSetupCopy.OPEN_PAIRING_CHANNEL,
                    primary = showNotifyFix,
                    tag = "setup-notify-fix",
                    onClick = onOpenPairingChannel,
                )
            }
            PairingNotifyIssue.Lowered -> {
                // The lowered-notification box shows only while the code is not read
                // automatically. Its button calls onOpenPairingChannel and is never primary.
                if (!view.autoRead) {
                    Text(
                        PhoneSetupCopy.PAIRING_LOWERED,
                        modifier = Modifier.padding(top = 10.dp).fillMaxWidth()
                            .background(MikaTheme.colors.warnSoft, RoundedCornerShape(12.dp))
                            .padding(12.dp)
                            .testTag("setup-pairing-lowered"),
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        color = MikaTheme.colors.ink,
                    )
                    PillButton(
                        PhoneSetupCopy.OPEN_HEADS_UP,
                        primary = false,
                        tag = "setup-pairing-lowered-open",
                        onClick = onOpenPairingChannel,
                    )
                }
            }
            null -> {}
        }
        // This heads-up card is separate from notifyIssue. It needs headsUpLowered and no pending
        // notification permission, so it can appear next to the Lowered box.
        if (headsUpLowered && !view.needsNotifications) {
            Column(
                Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth()
                    .background(MikaTheme.colors.warnSoft, RoundedCornerShape(12.dp))
                    .padding(12.dp)
                    .testTag("setup-heads-up")
            ) {
                Text(
                    PhoneSetupCopy.HEADS_UP_LOWERED,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = MikaTheme.colors.warn,
                )
            }
            PillButton(
                PhoneSetupCopy.OPEN_HEADS_UP,
                primary = false,
                tag = "setup-heads-up-open",
                onClick = onOpenHeadsUp,
            )
        }
        // Exactly one of the two hints is always drawn on the pairing step, chosen by
        // view.autoRead.
        if (view.autoRead) AutoReadHint() else NotifyGuide()
        // PORT_FOUND is shown only when a port was found and auto-read is off.
        if (view.portFound && !view.autoRead) {
            Text(
                PhoneSetupCopy.PORT_FOUND,
                modifier = Modifier.padding(top = 8.dp),
                fontSize = 13.sp,
                color = MikaTheme.colors.ok,
            )
        }
    }
    // On the accessibility step the skip button is always primary, which is why it also demotes
    // the "setup-action" button below.
    val showA11ySkip = step == SetupStep.Accessibility
    if (showA11ySkip) {
        PillButton(
            PhoneSetupCopy.ACCESSIBILITY_SKIP,
            primary = true,
            tag = "setup-skip-a11y",
            onClick = onSkipAccessibility,
        )
    }
    // 失败时不给“前往”；无障碍步和需补通知时“前往”按钮另作处理。
    if (view.failure == null && copy.action != null) {
        // A failure hides this button entirely. On the accessibility step the skip button is the
        // primary one, and during a pending notification fix that fix is.
        PillButton(copy.action, primary = !showA11ySkip && !showNotifyFix, tag = "setup-action") { onAction(step) }
    }
    // The app-info button needs both the accessibility step and view.showAppInfo, and it always
    // sits after the action button.
    if (showA11ySkip && view.showAppInfo) {
        PillButton(PhoneSetupCopy.APP_INFO, primary = false, tag = "setup-app-info", onClick = onAppInfo)
    }
    // The confirm button depends only on the step's membership in CONFIRMABLE, so it stays visible
    // even during a failure.
    if (step in PhoneSetupFlow.CONFIRMABLE) {
        PillButton(PhoneSetupCopy.TURNED_ON_NEXT, primary = false, tag = "setup-confirm") { onConfirm(step) }
    }
    if (step == SetupStep.PairingCode) {
        // Manual entry is disabled once view.portFound is true. onManualCode receives the entered
        // String and Int unchanged.
        ManualCode(enabled = !view.portFound, onSubmit = onManualCode)
    }
    // 重看时给回退入口。
    if (view.revisiting) {
        // Passing null here differs from the suspect button, which passes suspect.step to
        // onGoBack.
        LinkText(PhoneSetupCopy.REVISIT_BACK, "setup-revisit-back") { onGoBack(null) }
    }
}
