/*
 * Draws one radio row per fixed role choice, with its title and note taken from ModelsCopy. A row
 * is checked when ui.roles holds that choice for the role. Each row's click handler is cached in
 * the composer and calls actions.choose.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.ui.components.RadioRow

internal class RolePickerRows(
    private val fixed: List<RoleChoice>,
    private val ui: ModelSetupUi,
    private val role: ModelRole,
    private val actions: RolePickerActions,
) : Function3<ColumnScope, Composer, Int, Unit> {
  override fun invoke(
    columnScope: ColumnScope,
    composer: Composer,
    changed: Int,
  ) {
    if (changed and 17 == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(484377946, changed, -1,
            "com.pelberio.mika.ui.RolePickerContent.<anonymous>.<anonymous> (ModelsScreen.kt:210)")
      }
      fixed.forEachIndexed { index, choice ->
        val label = ModelsCopy.choiceTitle(choice)
        // If ui.roles maps the role to the second of two choices, only the second row is checked.
        val selected = ui.roles.get(role) == choice
        composer.startReplaceGroup(-1633490746)
        // The handler is rebuilt only when actions or the choice changed, or when the slot is
        // empty on the first pass.
        val invalid = composer.changed(actions) or composer.changedInstance(choice)
        var onClick = composer.rememberedValue()
        if (invalid || onClick === Composer.Empty) {
          onClick = { actions.choose(choice) }
          composer.updateRememberedValue(onClick)
        }
        composer.endReplaceGroup()
        // Passes the note from ModelsCopy.choiceNote and whether this row is first.
        RadioRow(
            label,
            selected,
            onClick as () -> Unit,
            ModelsCopy.choiceNote(role, choice),
            index == 0,
            false,
            null,
            null,
            null,
            composer,
            0,
            480,
        )
      }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
