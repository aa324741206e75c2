/*
 * Lists one provider's model options for a role as radio rows, then adds a manual model entry
 * unless officialOnly is set. Click handlers are cached in the composer and rebuilt only when
 * their inputs change. The whole body is skipped when the changed bits match and skipping is
 * allowed.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.theme.MikaType

internal class RolePickerOptions(
    private val shown: List<ModelOption>,
    private val officialOnly: Boolean,
    private val provider: Provider,
    private val ui: ModelSetupUi,
    private val actions: RolePickerActions,
    private val role: ModelRole,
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
        traceEventStart(1387294610, changed, -1,
            "com.pelberio.mika.ui.RolePickerContent.<anonymous>.<anonymous>.<anonymous> (ModelsScreen.kt:234)")
      }
      composer.startReplaceGroup(1750260183)
      // Only the first 80 options are listed.
      shown.take(80).forEachIndexed { itemIndex, option ->
        val displayName = option.displayName
        // A blank display name, such as "  ", falls back to the option id.
        val name =
            if (displayName.isBlank()) option.id else displayName
        val picked =
            ui.picked(role, provider.id, option.id)
        composer.startReplaceGroup(-1746271574)
        // Plain or, not ||, so every changed check runs on each pass and its recorded value stays
        // current.
        val invalid =
            composer.changed(actions) or
                composer.changedInstance(provider) or
                composer.changedInstance(option)
        var onClick = composer.rememberedValue()
        // The handler is rebuilt when actions, provider or option changed, or on the first pass
        // while the slot is still empty.
        if (invalid || onClick === Composer.Empty) {
          onClick = { actions.pick(provider.id, option.id) }
          composer.updateRememberedValue(onClick)
        }
        composer.endReplaceGroup()
        // Passes whether this is the first row, and this option's Tags as a remembered slot.
        RadioRow(
            name,
            picked,
            onClick as () -> Unit,
            null,
            itemIndex == 0,
            false,
            MikaType.body,
            rememberComposableLambda(
                2103571016,
                true,
                OptionTagsSlot(option, role),
                composer,
                54),
            null,
            composer,
            14155776,
            296,
        )
      }
      composer.endReplaceGroup()
      if (!officialOnly) {
        // The cast to ListState? gives null when no manual state is stored for this provider.
        val manualState = ui.manualPick.get(provider.id)
                as ListState?
        val entirelyHidden = shown.isEmpty()
        composer.startReplaceGroup(-1633490746)
        // The model id arrives as an argument, so only actions and provider key this handler.
        val invalid =
            composer.changed(actions) or
                composer.changedInstance(provider)
        var onPick = composer.rememberedValue()
        if (invalid || onPick === Composer.Empty) {
          onPick = { modelId: String -> actions.pickManual(provider.id, modelId) }
          composer.updateRememberedValue(onPick)
        }
        composer.endReplaceGroup()
        ManualModel(provider, manualState, entirelyHidden, onPick as (String) -> Unit, composer, 0)
      }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
