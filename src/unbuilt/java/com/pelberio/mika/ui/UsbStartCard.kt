/*
 * Holds a rule for whether a finished setup step may be reopened, and a card that shows USB setup
 * text with a copyable start command. The rule needs the caller's flag, a step other than the
 * current one, membership in the flow's fixed revisitable set, and a mark of done, skipped or
 * failed. The card picks its wording from the helper restart state, stacks title, detail and
 * command in one column, and passes the copy press to the caller.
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.shell.HelperRestart
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupView
import com.pelberio.mika.core.shell.StepMark
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * Whether the user may go back to [step]: it must not be the current step, must be on the
 * revisitable list, and must already be done, skipped or failed.
 */
internal fun revisitable(allowed: Boolean, view: SetupView, step: SetupStep): Boolean =
    allowed && step != view.current && step in PhoneSetupFlow.REVISITABLE &&
        view.marks.getValue(step) in setOf(StepMark.Done, StepMark.Skipped, StepMark.Failed)

/**
 * The USB setup card: its title and detail text, the start command in monospace, and the
 * button that copies the command.
 */
@Composable
internal fun UsbStartCard(restart: HelperRestart, command: String, onCopy: () -> Unit) {
    val colors = MikaTheme.colors
    // The restart state picks the wording, which is unpacked in order as title, then body.
    val (title, body) = PhoneSetupCopy.usbCard(restart)
    // Modifier order matters here: the top padding is an outer margin, then the rounded background
    // is drawn, and only then the inner 12dp padding. Swapping these would paint the background
    // into the margin.
    Column(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .background(colors.accentSoft, RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("setup-usb"),
    ) {
        Text(
            title,
            color = colors.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
        )
        Text(
            body,
            modifier = Modifier.padding(top = 2.dp),
            color = colors.ink2,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        // The command is shown exactly as passed, on its own inset fill box that uses the same
        // margin, background and padding order.
        Text(
            command,
            modifier = Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .background(colors.fill, RoundedCornerShape(10.dp))
                .padding(10.dp)
                .testTag("setup-usb-command"),
            color = colors.ink,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 17.sp,
        )
        // The card copies nothing itself. A press only calls onCopy.
        PillButton(PhoneSetupCopy.USB_COPY, false, "setup-usb-copy", onCopy)
    }
}
