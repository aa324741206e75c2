/*
 * Draws the developer card as a single tappable row whose click calls onOpenDeveloper. If the
 * composer may skip and the change flags allow it, the row is not composed again. When tracing is
 * on, the row is drawn between a matched trace start and end.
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

internal class AdvancedSettingsContentDeveloperCard(
    private val onOpenDeveloper: () -> Unit,
) : Function3<ColumnScope, Composer, Int, Unit> {

    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1471440641, changed, -1,
                    "com.pelberio.mika.ui.AdvancedSettingsContent.<anonymous>.<anonymous> (SettingsScreen.kt:360)")
            }
            // The first flag is passed as a literal true, because this card always holds exactly
            // one row. The trailing content is read from an existing field of
            // ComposableSingletons$SettingsScreenKt, so no new object is built here on each pass.
            ListRow(
                    MikaIcons.Code,
                    stringResource(R.string.settings_developer, composer, 0),
                    null,
                    true,
                    0L,
                    null,
                    null,
                    0L,
                    this.onOpenDeveloper,
                    `ComposableSingletons$SettingsScreenKt`.`lambda$_1913338847`,
                    composer,
                    805309446,
                    244)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
