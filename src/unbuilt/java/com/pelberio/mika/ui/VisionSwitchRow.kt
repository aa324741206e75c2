/*
 * Places a MikaSwitch in a row, showing sees and handing changes to onVision; both are given at
 * construction.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.ui.components.MikaSwitch

internal class VisionSwitchRow(
    private val sees: Boolean,
    private val onVision: (Boolean) -> Unit,
) : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    rowScope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    // Skipping keeps the earlier switch when the changed bits match and the composer allows it.
    if (changed and 17 == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      // Trace events are emitted only while tracing is on.
      if (isTraceInProgress()) {
        traceEventStart(-2040915249, changed, -1,
            "com.pelberio.mika.ui.UseAsSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ModelsScreen.kt:595)")
      }
      // The model-sees-images test tag lets UI tests find this switch.
      MikaSwitch(sees, onVision, Modifier.testTag("model-sees-images"), false, composer, 384, 8)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
