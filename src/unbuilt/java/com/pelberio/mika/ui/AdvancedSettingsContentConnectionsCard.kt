/*
 * Draws the connections card of the advanced settings screen as up to three tappable rows, in
 * fixed order: proxy, sandbox and MCP servers. A row is drawn only when its value is non-null.
 * Each row gets a trailing-content object, one of the three value classes below, which draws the
 * row's value text and a chevron. A local flag makes sure only the first row actually drawn is
 * marked as first, whatever subset appears.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.theme.MikaIcons

internal class AdvancedSettingsContentConnectionsCard(
    private val proxy: String?,
    private val sandboxStatus: SandboxStatus?,
    private val onOpenSandbox: () -> Unit,
    private val mcpServersCount: Int?,
    private val proxyNote: String?,
    private val onOpenProxy: () -> Unit,
    private val onOpenMcpServers: () -> Unit,
) : Function3<ColumnScope, Composer, Int, Unit> {

    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) {
        // When the masked change flags equal 16 and the composer allows skipping, skipToGroupEnd
        // jumps past the whole card, so no row is composed this pass; otherwise the full body
        // runs.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-639267847, changed, -1,
                    "com.pelberio.mika.ui.AdvancedSettingsContent.<anonymous>.<anonymous> (SettingsScreen.kt:331)")
            }
            // Set to true again on each invoke and flipped by take(). Example: with proxy null and
            // both others present, the sandbox row gets true and the MCP row gets false; with only
            // a count present, the MCP row gets true.
            var first = true

            // True for the first row shown in the card, false for every later one.
            fun take(): Boolean {
                val wasFirst = first
                first = false
                return wasFirst
            }

            val proxyValue = this.proxy
            // The optional proxy row gets its own replace group. endReplaceGroup sits outside the
            // if, so the group is closed whether or not the row is drawn.
            composer.startReplaceGroup(-156073384)
            if (proxyValue != null) {
                // Only this row takes its title from NetProxyCopy.TITLE and a note, proxyNote,
                // which may be null. Its trailing content is registered under the same key that
                // AdvancedSettingsContentProxyValue traces with.
                ListRow(
                        MikaIcons.Link,
                        NetProxyCopy.TITLE,
                        this.proxyNote,
                        take(),
                        0L,
                        null,
                        null,
                        0L,
                        this.onOpenProxy,
                        rememberComposableLambda(-1888402981, true,
                                AdvancedSettingsContentProxyValue(proxyValue), composer, 54),
                        composer,
                        805306374,
                        240)
            }
            composer.endReplaceGroup()
            // This group uses a different key from the proxy group, so the two optional rows never
            // share a group.
            composer.startReplaceGroup(-156064663)
            if (sandboxStatus != null) {
                // take() is called only when this row is drawn, so a hidden proxy row leaves the
                // first flag to this one.
                ListRow(
                        MikaIcons.Terminal,
                        stringResource(R.string.settings_sandbox, composer, 0),
                        null,
                        take(),
                        0L,
                        null,
                        null,
                        0L,
                        this.onOpenSandbox,
                        rememberComposableLambda(-605504524, true,
                                AdvancedSettingsContentSandboxValue(sandboxStatus), composer, 54),
                        composer,
                        805306374,
                        244)
            }
            composer.endReplaceGroup()
            // Only null hides the MCP row: a count of 0 still draws it, with 0 formatted into the
            // value text.
            val count = this.mcpServersCount
            if (count != null) {
                ListRow(
                        MikaIcons.Link,
                        stringResource(R.string.mcp_servers_title, composer, 0),
                        null,
                        take(),
                        0L,
                        null,
                        null,
                        0L,
                        this.onOpenMcpServers,
                        rememberComposableLambda(1748630298, true,
                                AdvancedSettingsContentMcpCountValue(count), composer, 54),
                        composer,
                        805306374,
                        244)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

/**
 * Shows NetProxyCopy.value(proxy) and a chevron; proxy is non-null because the card builds this
 * only after its null check.
 */
internal class AdvancedSettingsContentProxyValue(
    private val proxy: String,
) : Function3<RowScope, Composer, Int, Unit> {

    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1888402981, changed, -1,
                    "com.pelberio.mika.ui.AdvancedSettingsContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:335)")
            }
            RowValue(NetProxyCopy.value(proxy), null, composer, 0, 2)
            RowChevron(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

/**
 * Turns the status into text with sandboxValue, then draws it followed by a chevron.
 */
internal class AdvancedSettingsContentSandboxValue(
    private val sandboxStatus: SandboxStatus,
) : Function3<RowScope, Composer, Int, Unit> {

    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-605504524, changed, -1,
                    "com.pelberio.mika.ui.AdvancedSettingsContent.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:341)")
            }
            RowValue(sandboxValue(sandboxStatus), null, composer, 0, 2)
            RowChevron(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

internal class AdvancedSettingsContentMcpCountValue(
    private val count: Int,
) : Function3<RowScope, Composer, Int, Unit> {

    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1748630298, changed, -1,
                    "com.pelberio.mika.ui.AdvancedSettingsContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:346)")
            }
            // The count is the single format argument of R.string.mcp_servers_count, so a count of
            // 3 is formatted into that resource.
            RowValue(stringResource(R.string.mcp_servers_count, arrayOf<Any>(count), composer, 0), null, composer,
                    0, 2)
            RowChevron(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
