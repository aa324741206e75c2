/*
 * Draws Tags for one model option, and RolePickerOptions builds one of these for each listed
 * option and role.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOption

internal class OptionTagsSlot(
    private val option: ModelOption,
    private val role: ModelRole,
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // This test is the reverse of the skip check: the body runs unless the changed bits match and
    // the composer may skip.
    if (changed and 3 != 2 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(2103571016, changed, -1,
            "com.pelberio.mika.ui.RolePickerContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ModelsScreen.kt:237)")
      }
      // The second argument is true only when the role is Vision.
      Tags(option, role == ModelRole.Vision, false, composer, 0, 4)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
