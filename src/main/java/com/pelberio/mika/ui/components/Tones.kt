package com.pelberio.mika.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import com.pelberio.mika.ui.theme.MikaTheme

/** The tone of an icon tile or state card. */
enum class TileTone { Neutral, Ok, Warn, Bad }

/** The tone of a [StatusPill]. */
enum class PillTone { Neutral, Ok, Warn, Off }

/** The ink colour for [tone]. */
@Composable
@ReadOnlyComposable
internal fun toneColor(tone: TileTone): Color {
    val c = MikaTheme.colors
    return when (tone) {
        TileTone.Neutral -> c.ink2
        TileTone.Ok -> c.ok
        TileTone.Warn -> c.warn
        TileTone.Bad -> c.bad
    }
}
