/*
 * Provides two small Compose pieces for the pairing setup screen: an accent-colored tappable text
 * link and a rounded hint box with a check icon beside the auto-read message and its fallback
 * line. Both read their colors from MikaTheme.colors, and the hint text comes from PhoneSetupCopy
 * constants. Two private helpers pass a Failed status's fix, or a suspect's step, to a given sink.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.SetupSuspect
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

// Callbacks that forward a failure's fix or a suspect's step to the supplied function.
private fun forwardFailureFix(sink: (PairingFix) -> Unit, failed: BuiltinShellStatus.Failed) = sink(failed.fix)

private fun forwardSuspectStep(sink: (SetupStep) -> Unit, suspect: SetupSuspect) = sink(suspect.step)

/** 次级动作：强调色小字；[tag] 给测试定位。 */
@Composable
internal fun LinkText(label: String, tag: String?, onClick: () -> Unit) {
    val c = MikaTheme.colors
    // Modifier order matters here: the 6dp top padding sits outside clickable, so that gap is not
    // tappable. The 4dp vertical padding sits inside, which enlarges the touch area. A null tag
    // adds no test tag.
    Text(
        label,
        color = c.accent,
        fontSize = 13.sp,
        modifier = Modifier
            .padding(top = 6.dp)
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp)
            .then(if (tag != null) Modifier.testTag(tag) else Modifier),
    )
}

/** 配对提示：自动读取说明，下附一行回退说明。 */
@Composable
internal fun AutoReadHint() {
    val c = MikaTheme.colors
    // The background is applied after the outer 10dp top padding, so that gap stays outside the
    // rounded box. The inner 12dp padding keeps the content away from the box edge.
    Row(
        Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .background(c.okSoft, RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("setup-pairing-hint"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description makes accessibility services skip the icon, so the texts
        // beside it carry the meaning.
        Icon(MikaIcons.check, null, Modifier.size(20.dp), tint = c.ok)
        Column {
            Text(PhoneSetupCopy.AUTO_READ_HINT, color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            // The secondary line is smaller, uses ink2 and sits 4dp below the main hint.
            Text(
                PhoneSetupCopy.AUTO_READ_FALLBACK,
                color = c.ink2,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
