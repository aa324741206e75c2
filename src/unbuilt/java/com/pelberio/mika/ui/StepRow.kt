/*
 * Renders one row of the phone setup checklist in Compose, taking the step's text from
 * PhoneSetupCopy and choosing number, title and caption styling from its StepMark. The row
 * responds to taps only when onClick is non-null. The tag "setup-step-<enum name>" gives UI tests
 * a handle on each row.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.StepMark
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// A single setup step row: step badge, title with status value, optional brief text,
// caller content and an inset divider.
@Composable
internal fun StepRow(
  step: SetupStep,
  mark: StepMark,
  hideBrief: Boolean,
  hideDivider: Boolean,
  onClick: (() -> Unit)?,
  content: @Composable () -> Unit,
) {
  val copy = PhoneSetupCopy.step(step)
  val c = MikaTheme.colors
  Box(
    Modifier.fillMaxWidth()
      .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
      .testTag("setup-step-${step.name}")
  ) {
    // inset 分隔线从 badge 右起
    if (!hideDivider) {
      // As the first child of a Box with default top-start alignment, the divider overlays the
      // row's top edge instead of taking height of its own.
      Box(Modifier.padding(start = 58.dp).fillMaxWidth().height(0.5.dp).background(c.hair))
    }
    Row(
      Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
      horizontalArrangement = Arrangement.spacedBy(14.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // The number is the enum ordinal plus one, so it follows SetupStep's declaration order: the
      // first constant shows 1.
      StepBadge(step.ordinal + 1, mark)
      Column(Modifier.weight(1f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(
            copy.title,
            Modifier.weight(1f),
            color = if (mark == StepMark.Todo || mark == StepMark.Skipped) c.ink3 else c.ink,
            fontWeight = if (mark == StepMark.Current || mark == StepMark.Failed) FontWeight.SemiBold else FontWeight.Medium,
            style = MikaType.body,
          )
          // 完成标签 Ok
          if (mark == StepMark.Done) RowValue(copy.done, ValueTone.Ok)
          // 辅助：用户跳过
          if (mark == StepMark.Skipped) RowValue(PhoneSetupCopy.ACCESSIBILITY_SKIPPED)
        }
        if (!hideBrief) Text(
          copy.brief,
          Modifier.padding(top = 2.dp),
          color = if (mark == StepMark.Todo) c.ink3 else c.ink2,
          style = MikaType.caption,
        )
        // Caller content sits under the caption in the weighted column, so it lines up with the
        // title rather than the badge.
        content()
      }
    }
  }
}
