package com.pelberio.mika.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** The small heading above a [GroupCard]; a blank [text] leaves just the gap. */
@Composable
fun GroupLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier.fillMaxWidth().padding(start = 4.dp, top = 18.dp, bottom = 6.dp),
        color = MikaTheme.colors.ink3,
        style = MikaType.caption,
        fontWeight = FontWeight.Medium,
    )
}

/** A rounded card holding a group of rows. */
@Composable
fun GroupCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = MikaShapes.card,
        color = MikaTheme.colors.card,
        contentColor = MikaTheme.colors.ink,
    ) {
        Column(content = content)
    }
}

/** A note under a card; [color] defaults to the faintest ink. */
@Composable
fun FooterNote(text: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    Text(
        text,
        modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
        color = if (color == Color.Unspecified) MikaTheme.colors.ink3 else color,
        style = MikaType.caption,
    )
}

/** The centred note a list shows when it has nothing. */
@Composable
fun EmptyNote(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier.fillMaxWidth().padding(vertical = 24.dp, horizontal = 16.dp),
        color = MikaTheme.colors.ink3,
        style = MikaType.body,
        textAlign = TextAlign.Center,
    )
}

/**
 * A card stating a condition: an [icon] in a [tone] tile, a [title], a [detail] line, and an
 * optional [action] below.
 */
@Composable
fun StateCard(
    icon: ImageVector,
    title: String,
    detail: String,
    tone: TileTone,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    GroupCard(modifier) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            IconTile(icon, tone)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, color = MikaTheme.colors.ink, style = MikaType.title)
                Text(detail, color = MikaTheme.colors.ink2, style = MikaType.hint)
                if (action != null) Box(Modifier.padding(top = 6.dp)) { action() }
            }
        }
    }
}

/** A short status label in a rounded pill coloured by [tone]. */
@Composable
fun StatusPill(text: String, tone: PillTone = PillTone.Neutral, modifier: Modifier = Modifier) {
    val c = MikaTheme.colors
    val ink = when (tone) {
        PillTone.Ok -> c.ok
        PillTone.Warn -> c.warn
        PillTone.Neutral -> c.ink2
        PillTone.Off -> c.ink3
    }
    Text(
        text,
        modifier
            .background(ink.copy(alpha = 0.12f), MikaShapes.pill)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = ink,
        style = MikaType.caption,
        maxLines = 1,
    )
}

/** A round tile holding [icon], tinted by [tone]. */
@Composable
internal fun IconTile(icon: ImageVector, tone: TileTone) {
    val ink = toneColor(tone)
    Box(
        Modifier.size(32.dp).background(ink.copy(alpha = 0.12f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = ink, modifier = Modifier.size(18.dp))
    }
}
