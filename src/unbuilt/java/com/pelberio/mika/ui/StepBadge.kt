/*
 * Draws a 28dp round badge for one setup step, with its fill and content chosen by the step's
 * mark. Done and Failed show an icon; every other mark shows the step number passed in by the
 * caller.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.shell.StepMark
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

@Composable
internal fun StepBadge(number: Int, mark: StepMark) {
    val bg = when (mark) {
        StepMark.Done -> MikaTheme.colors.ok
        StepMark.Current -> MikaTheme.colors.accent
        StepMark.Failed -> MikaTheme.colors.bad
        StepMark.Todo, StepMark.Skipped -> MikaTheme.colors.greySoft
    }
    // The size comes before the background, so the circle is drawn at exactly 28dp.
    Box(
        modifier = Modifier
            .size(28.dp)
            .background(bg, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        when (mark) {
            StepMark.Done -> Icon(MikaIcons.check, null, tint = MikaTheme.colors.onAccent, modifier = Modifier.size(15.dp))
            StepMark.Failed -> Icon(MikaIcons.exclaim, null, tint = MikaTheme.colors.onAccent, modifier = Modifier.size(15.dp))
            else -> Text(
                number.toString(),
                color = if (mark == StepMark.Todo || mark == StepMark.Skipped) MikaTheme.colors.ink3 else MikaTheme.colors.onAccent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
