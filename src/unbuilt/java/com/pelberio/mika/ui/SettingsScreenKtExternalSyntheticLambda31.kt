package com.pelberio.mika.ui

import androidx.compose.runtime.Composer
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.SystemStatus

/**
 * Captures every argument of one settings content call so the call can be run again later, with
 * only a new composer and change mask supplied each time.
 */
class SettingsContentLambda31(
    val providerStore: ProviderStore,
    val systemStatus: SystemStatus,
    val firstLabel: String?,
    val onFirstSelect: Function1<String, Unit>,
    val onFirstClick: Function0<Unit>,
    val onSecondClick: Function0<Unit>,
    val onThirdClick: Function0<Unit>,
    val flag: Boolean,
    val onSecondSelect: Function1<Boolean, Unit>,
    val secondLabel: String?,
    val onFourthClick: Function0<Unit>,
    val mcpServerStore: McpServerStore,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changedNow: Int): Any? {
        // The captured change masks and defaults pass through untouched, and changedNow goes in as
        // the last argument.
        return settingsContentLambda31(providerStore, systemStatus, firstLabel, onFirstSelect, onFirstClick,
            onSecondClick, onThirdClick, flag, onSecondSelect, secondLabel, onFourthClick, mcpServerStore,
            changed, changed1, defaults, composer, changedNow)
    }
}
