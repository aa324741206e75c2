/*
 * Draws the phone setup screen from a SetupView: a top bar with a close action, a scrolling body
 * whose content depends on view.phase, an optional USB section, and a bottom area with the main
 * buttons. Every user action is passed to a caller callback. The only state kept here is whether
 * the USB section is expanded, held with rememberSaveable so it survives recreation. Step cards
 * are drawn by PhoneSetupStepsContent, which receives most callbacks unchanged plus a canRevisit
 * flag computed from the phase.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.SetupPhase
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupView
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.ProgressDots
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * Nullable callbacks turn features off rather than doing nothing: a null onDiagnostics hides the
 * bottom diagnostics button and is passed as null to the step cards. A null usbCommand hides the
 * whole USB section. onConnectPort is forwarded unchanged.
 */
@Composable
fun PhoneSetupContent(
    view: SetupView,
    onStepAction: (SetupStep) -> Unit,
    onFailureFix: (BuiltinShellFix) -> Unit,
    onAllowNotifications: () -> Unit,
    onConfirmStep: (SetupStep) -> Unit,
    onSubmit: (String, Int) -> Unit,
    onClose: () -> Unit,
    headsUpLowered: Boolean = false,
    onOpenHeadsUp: () -> Unit = {},
    onAppInfo: () -> Unit = {},
    onSkipAccessibility: () -> Unit = {},
    onRevisit: (SetupStep) -> Unit = {},
    onboarding: Boolean = false,
    onOpenPairingChannel: () -> Unit = {},
    onDiagnostics: (() -> Unit)? = null,
    scanning: Boolean = false,
    onConnectPort: ((Int) -> Unit)? = null,
    usbCommand: String? = null,
    onAskUsb: () -> Unit = {},
    onCopyUsbCommand: () -> Unit = {},
) {
    // USB 备用默认折叠。
    var usbExpanded by rememberSaveable { mutableStateOf(false) }
    // Keyed on view.usbFallback, so the effect runs on first composition and again each time that
    // value changes. When the value turns false the body does nothing, so a section that was
    // already expanded stays open.
    LaunchedEffect(view.usbFallback) {
        // 只升不降：进入 USB 备用时展开，之后不再自动收起。
        if (view.usbFallback) usbExpanded = true
    }

    // Revisiting is allowed only in Guide or Failed; in Working, Success and Unavailable it is
    // off. The same flag drives both the step cards and the revisit note at the end of the body,
    // so the two stay consistent.
    val canRevisit = view.phase == SetupPhase.Guide || view.phase == SetupPhase.Failed
    val colors = MikaTheme.colors

    PageBackground {
        // Navigation bar insets keep the bottom buttons clear of the system bar, since that Column
        // sits below the scrolling body.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars)) {
            TopBar(
                PhoneSetupCopy.BAR_TITLE,
                MikaIcons.back,
                onClose,
                stringResource(R.string.back),
            )

            // weight(1f) gives the scrolling body all the height left after the top bar and the
            // bottom Column, so the buttons stay pinned while only this part scrolls.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            ) {
                // Unavailable shows only the explanatory card, with no intro, steps or notes.
                // Every other phase shows the full step list.
                when (view.phase) {
                    SetupPhase.Unavailable -> GroupCard { UnavailableNote(colors) }
                    else -> {
                        if (view.phase == SetupPhase.Success) {
                            Text(
                                PhoneSetupCopy.SUCCESS_LINE,
                                Modifier.padding(top = 4.dp, bottom = 16.dp).testTag("setup-success"),
                                color = colors.ok,
                                fontWeight = FontWeight.SemiBold,
                                style = MikaType.body,
                            )
                        } else {
                            Text(
                                PhoneSetupCopy.INTRO,
                                Modifier.padding(top = 4.dp, bottom = 16.dp),
                                color = colors.ink2,
                                fontSize = 14.5.sp,
                                lineHeight = 23.sp,
                            )
                        }
                        GroupCard {
                            // onDiagnostics also goes to the step cards, as well as to the bottom
                            // button.
                            PhoneSetupStepsContent(
                                view = view,
                                onRevisit = onRevisit,
                                canRevisit = canRevisit,
                                onStepAction = onStepAction,
                                onFailureFix = onFailureFix,
                                onAllowNotifications = onAllowNotifications,
                                onOpenPairingChannel = onOpenPairingChannel,
                                headsUpLowered = headsUpLowered,
                                onOpenHeadsUp = onOpenHeadsUp,
                                onConfirmStep = onConfirmStep,
                                onSubmit = onSubmit,
                                onAppInfo = onAppInfo,
                                onSkipAccessibility = onSkipAccessibility,
                                onDiagnostics = onDiagnostics,
                                onConnectPort = onConnectPort,
                                scanning = scanning,
                            )
                        }
                        // The revisit note appears when at least one step is revisitable. That is
                        // checked with the same canRevisit and view that the step cards receive,
                        // so the note shows only when a card can actually be revisited.
                        if (SetupStep.entries.any { it.revisitable(canRevisit, view) }) {
                            FooterNote(PhoneSetupCopy.REVISIT_NOTE)
                        }
                        // The skip note is hidden once setup has succeeded, because nothing is
                        // left to skip.
                        if (view.phase != SetupPhase.Success) {
                            FooterNote(PhoneSetupCopy.SKIP_NOTE)
                        }
                    }
                }
                // USB 折叠出口：在步骤卡片之后。
                if (usbCommand != null) {
                    // This sits outside the phase switch, so it can show in any phase, Unavailable
                    // included. The collapsed link shows only when the user has not expanded it
                    // and the view is not in USB fallback. In fallback the card shows no matter
                    // what usbExpanded holds.
                    if (!usbExpanded && !view.usbFallback) {
                        // The tap expands the section locally before it tells the caller through
                        // onAskUsb, so the card appears even if the caller does nothing.
                        LinkText(PhoneSetupCopy.USB_BACKUP, "setup-usb-ask") {
                            usbExpanded = true
                            onAskUsb()
                        }
                    } else {
                        // Copying goes back to the caller through onCopyUsbCommand. The card only
                        // receives the command text and view.restart.
                        UsbStartCard(
                            view.restart,
                            usbCommand,
                            onCopyUsbCommand,
                        )
                    }
                }
            }

            // This Column is outside the scroll area, so the note, dots and buttons are always
            // visible.
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                if (view.phase == SetupPhase.Success) {
                    // The wording of the success note is picked from view.restart by successNote.
                    Text(
                        PhoneSetupCopy.successNote(view.restart),
                        Modifier.fillMaxWidth().padding(bottom = 10.dp),
                        color = colors.ink3,
                        textAlign = TextAlign.Center,
                        style = MikaType.caption,
                    )
                }
                if (onboarding) {
                    // Three dots are shown only during onboarding. The highlighted position comes
                    // from Onboarding.dot for the phone step.
                    ProgressDots(3, Onboarding.dot(OnboardingStep.Phone), Modifier.padding(bottom = 8.dp))
                }
                // Every phase closes the screen through onClose; only the label and style change.
                // In Success the label depends on onboarding: START_USING during onboarding,
                // otherwise SUCCESS_DONE.
                when (view.phase) {
                    SetupPhase.Success ->
                        MikaButton(
                            if (onboarding) PhoneSetupCopy.START_USING else PhoneSetupCopy.SUCCESS_DONE,
                            onClose,
                            Modifier.fillMaxWidth().testTag("setup-done"),
                        )
                    SetupPhase.Unavailable ->
                        MikaButton(
                            stringResource(R.string.ok_got_it),
                            onClose,
                            Modifier.fillMaxWidth().testTag("setup-got-it"),
                        )
                    // 「以后再说」不论在哪一步都走 onClose。
                    SetupPhase.Guide, SetupPhase.Working, SetupPhase.Failed ->
                        MikaButton(
                            PhoneSetupCopy.LATER,
                            onClose,
                            Modifier.fillMaxWidth().testTag("setup-later"),
                            kind = ButtonKind.Text,
                            size = ButtonSize.Medium,
                        )
                }
                // The diagnostics button appears under whichever main button is shown, in every
                // phase, whenever a callback is supplied.
                if (onDiagnostics != null) {
                    MikaButton(
                        PhoneSetupCopy.DIAGNOSTICS,
                        onDiagnostics,
                        Modifier.fillMaxWidth().testTag("setup-diagnostics"),
                        kind = ButtonKind.Text,
                        size = ButtonSize.Small,
                    )
                }
            }
        }
    }
}
