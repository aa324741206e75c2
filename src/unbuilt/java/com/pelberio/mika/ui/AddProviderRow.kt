/*
 * Draws the add-provider row of a column: ListRow gets the plus icon, ModelsCopy.ADD_PROVIDER, the
 * accent colour and tone, and actions.addProvider. Colours and actions are fixed at construction,
 * and each call either skips or draws inside an optional trace section.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaIcons

internal class AddProviderRow(
    private val colors: MikaColors,
    private val actions: RolePickerActions,
) : Function3<ColumnScope, Composer, Int, Unit> {
  override fun invoke(
    columnScope: ColumnScope,
    composer: Composer,
    changed: Int,
  ) {
    // Skips only when the changed bits match this pattern and the composer allows skipping, which
    // keeps the earlier row.
    if (changed and 17 == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(571212372, changed, -1,
            "com.pelberio.mika.ui.RolePickerContent.<anonymous>.<anonymous> (ModelsScreen.kt:256)")
      }
      ListRow(MikaIcons.plus, ModelsCopy.ADD_PROVIDER, null, true, colors.accent, TileTone.Accent, null,
          0L, actions.addProvider, null, composer, 199686, 708)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
