/*
 * Shows the ModelsCopy.DELETE_CONFIRM text in a row, coloured with colors.bad from the palette
 * given at construction.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.pelberio.mika.ui.theme.MikaColors

internal class DeleteConfirmText(
    private val colors: MikaColors,
) : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    rowScope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    // When the changed bits match and the composer may skip, the earlier text stays and nothing is
    // redrawn.
    if (changed and 17 == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      // Trace events open and close only while a trace is being recorded.
      if (isTraceInProgress()) {
        traceEventStart(1542976513, changed, -1,
            "com.pelberio.mika.ui.ProviderDetailContent.<anonymous>.<anonymous> (ModelsScreen.kt:420)")
      }
      Text(ModelsCopy.DELETE_CONFIRM, null, colors.bad, 0L, null, null, null, 0L, null, null, 0L, 0,
          false, 0, 0, null, null, composer, 0, 0, 131066)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
