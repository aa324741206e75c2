/*
 * Draws the trailing value of the main-model row: the model name, or a "not set" text when none is
 * chosen, followed by a chevron.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue

internal class SettingsContentMainModelValue(
    private val mainModel: String?,
) : Function3<RowScope, Composer, Int, Unit> {

    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-2138443269, changed, -1,
                    "com.pelberio.mika.ui.SettingsContent.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:266)")
            }
            // A replace group wraps the fallback, because stringResource is called only when
            // mainModel is null. Example: "abc" is shown as is, while null shows
            // R.string.settings_not_set.
            composer.startReplaceGroup(-2049613103)
            val mainModelText = mainModel ?: stringResource(R.string.settings_not_set, composer, 0)
            composer.endReplaceGroup()
            RowValue(mainModelText, null, composer, 0, 2)
            RowChevron(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
