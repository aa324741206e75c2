/*
 * Draws the notification setup guide from PhoneSetupCopy.NOTIFY_GUIDE as a tinted, rounded card,
 * giving each line a step number and a fixed icon in the theme's accent colors.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

// Pairing hint card: one numbered row with an icon per guide line.
@Composable
internal fun NotifyGuide() {
    val colors = MikaTheme.colors
    // Icons are matched to guide lines by position, so NOTIFY_GUIDE must have at most three
    // entries; a fourth line would index past this list.
    val icons = listOf(MikaIcons.phone, MikaIcons.bell, MikaIcons.key)
    // Modifier order matters here: the first padding sits outside the background as a top margin,
    // while the second pads the content inside the rounded fill.
    Column(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .background(colors.accentSoft, RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("setup-pairing-guide"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PhoneSetupCopy.NOTIFY_GUIDE.forEachIndexed { index, line ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(
                    modifier = Modifier.size(22.dp).background(colors.accent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The badge shows a one-based step number, so index 0 displays 1.
                    Text(
                        text = (index + 1).toString(),
                        color = colors.onAccent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // With a null content description, screen readers skip the icon and read only the
                // step text.
                Icon(
                    imageVector = icons[index],
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.accent,
                )
                // weight(1f) gives the text all the width left after the badge and icon, so long
                // lines wrap instead of widening the row.
                Text(
                    text = line,
                    modifier = Modifier.weight(1f),
                    fontSize = 14.sp,
                    color = colors.ink,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                )
            }
        }
    }
}
