/*
 * Holds every argument of one AdvancedSettingsContent call, so that the call can be made again
 * later with identical inputs. The composer supplies only a new composer and a fresh change value.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composer
import com.pelberio.mika.core.cap.sandbox.SandboxStatus

class AdvancedSettingsContentRestart(
    val onBack: () -> Unit,
    val proxy: String?,
    val proxyNote: String?,
    val onOpenProxy: () -> Unit,
    val sandboxStatus: SandboxStatus?,
    val onOpenSandbox: () -> Unit,
    val showRecovery: Boolean,
    val onOpenRecovery: () -> Unit,
    val mcpServersCount: Int?,
    val onOpenMcpServers: () -> Unit,
    val showDeveloper: Boolean,
    val onOpenDeveloper: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * changed, changed1 and defaults pass through as stored, while changedNow is the value given
     * for this new run. The result is handed back as Any?.
     */
    override fun invoke(composer: Composer, changedNow: Int): Any? {
        return AdvancedSettingsContent(onBack, proxy, proxyNote, onOpenProxy, sandboxStatus,
            onOpenSandbox, showRecovery, onOpenRecovery, mcpServersCount, onOpenMcpServers, showDeveloper, onOpenDeveloper, changed,
            changed1, defaults, composer, changedNow)
    }
}
