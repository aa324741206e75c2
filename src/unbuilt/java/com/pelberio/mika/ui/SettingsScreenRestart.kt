/*
 * Holds the arguments of one SettingsScreen call, including both stores, so that invoke can repeat
 * the call with those same arguments.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composer
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.SystemStatus

class SettingsScreenRestart(
    val providerStore: ProviderStore,
    val systemStatus: SystemStatus,
    val androidRelease: String?,
    val onFix: (String) -> Unit,
    val onBack: () -> Unit,
    val onOpenModels: () -> Unit,
    val onOpenMemory: () -> Unit,
    val autonomous: Boolean,
    val onAutonomous: (Boolean) -> Unit,
    val updateVersion: String?,
    val onOpenAbout: () -> Unit,
    val mcpServerStore: McpServerStore,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changedNow: Int): Any? {
        // Only composer and changedNow vary between runs; changed, changed1 and defaults keep
        // their stored values.
        return SettingsScreen(providerStore, systemStatus, androidRelease, onFix, onBack,
            onOpenModels, onOpenMemory, autonomous, onAutonomous, updateVersion, onOpenAbout, mcpServerStore,
            changed, changed1, defaults, composer, changedNow)
    }
}
