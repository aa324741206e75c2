/*
 * Draws the recovery card as one row, titled from R.string.settings_recovery with a wrench icon,
 * whose click calls onOpenRecovery. It uses the same skip check and guarded trace pair as the
 * developer card.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons

internal class AdvancedSettingsContentRecoveryCard(
    private val onOpenRecovery: () -> Unit,
) : Function3<ColumnScope, Composer, Int, Unit> {

    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(698398690, changed, -1,
                    "com.pelberio.mika.ui.AdvancedSettingsContent.<anonymous>.<anonymous> (SettingsScreen.kt:354)")
            }
            // true marks this lone row as first. The trailing content is a stored lambda from
            // ComposableSingletons$SettingsScreenKt, taken by reference rather than built at this
            // call.
            ListRow(
                    MikaIcons.Wrench,
                    stringResource(R.string.settings_recovery, composer, 0),
                    null,
                    true,
                    0L,
                    null,
                    null,
                    0L,
                    this.onOpenRecovery,
                    `ComposableSingletons$SettingsScreenKt`.`lambda$1608586498`,
                    composer,
                    805309446,
                    244)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
