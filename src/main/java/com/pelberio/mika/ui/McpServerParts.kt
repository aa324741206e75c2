/*
 * Shows the configured MCP servers with their test health, and runs the store's test and sign-in
 * calls for the settings screen. Every piece goes through one McpServerStore, and health is looked
 * up by server id. Each suspend helper wraps its work in try/finally, so its done or busy callback
 * fires even when a call throws or the coroutine is cancelled.
 */
package com.pelberio.mika.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.McpHealth
import com.pelberio.mika.settings.McpServerConfig
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.StatusPill
import com.pelberio.mika.ui.theme.MikaType

/** The added servers, one row each with its address and health; tapping a row edits it. */
@Composable
fun McpServerList(
    servers: List<McpServerConfig>,
    health: Map<String, McpHealth>,
    onEdit: (McpServerConfig) -> Unit,
    store: McpServerStore,
) {
    servers.forEach { server ->
        val state = health[server.id]
        // The whole row is the tap target, and its test tag carries the server id so each row can
        // be found on its own.
        Row(
            Modifier.fillMaxWidth().clickable { onEdit(server) }.padding(horizontal = 16.dp, vertical = 12.dp)
                .testTag("mcp-server-${server.id}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the text column the leftover width, which keeps the status pill at
            // the row's end.
            Column(Modifier.weight(1f)) {
                Text(server.name)
                // The subtitle is the error after a failed test (blank if there is none),
                // otherwise the command for stdio or the URL for anything else. An oauth server
                // that is not signed in adds a second line; an untested oauth server over http
                // shows its url, a line break and the not-signed-in note.
                Text(
                    when {
                        state?.ok == false -> state.error.orEmpty()
                        server.transport == "stdio" -> server.command
                        else -> server.url
                    } + if (server.auth == "oauth" && !store.signedIn(server.id)) "\n" + stringResource(R.string.mcp_server_not_signed_in) else "",
                    style = MikaType.hint,
                )
            }
            when {
                // A missing health entry means this server has no recorded test, which is a
                // different case from a failed one.
                state == null -> StatusPill(stringResource(R.string.mcp_server_untested), PillTone.Off)
                state.ok -> StatusPill(stringResource(R.string.mcp_server_tools, state.tools), PillTone.Ok)
                else -> StatusPill(stringResource(R.string.mcp_server_failed), PillTone.Warn)
            }
        }
    }
}

/** Re-tests every server, one after another, then calls [onDone]. */
suspend fun refreshAllServers(store: McpServerStore, onDone: () -> Unit) {
    // Servers are tested one at a time from the list as it stands now, and a throwing test stops
    // the ones after it.
    try {
        store.servers.value.forEach { store.test(it.id) }
    } finally {
        onDone()
    }
}

/**
 * Tests the stored [saved] server and records its health; [onResult] gets the tool count or the
 * error, [onTesting] false when done.
 */
suspend fun testAndSaveServer(
    store: McpServerStore,
    saved: McpServerConfig,
    onResult: (String?) -> Unit,
    onTesting: (Boolean) -> Unit,
) {
    try {
        val health = store.test(saved.id)
        // Success gives a localized tool-count text; failure passes health.error, which may be
        // null.
        onResult(if (health.ok) tr(R.string.mcp_server_test_ok, health.tools) else health.error)
    } finally {
        onTesting(false)
    }
}

/**
 * Signs in to [saved] with OAuth in the browser; shows [okMessage] and re-tests on success, or
 * the error otherwise. [onSigningIn] gets false when done.
 */
suspend fun signInServer(
    store: McpServerStore,
    saved: McpServerConfig,
    context: Context,
    okMessage: String,
    onResult: (String?) -> Unit,
    onSigningIn: (Boolean) -> Unit,
) {
    try {
        // The store gets a callback that opens the sign-in URL in the browser. NEW_TASK is
        // required when the context is not an Activity.
        store.signIn(saved.id) { url ->
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onSuccess {
            // The success message is shown before the re-test, and the test's outcome only reaches
            // the store, not onResult.
            onResult(okMessage)
            store.test(saved.id)
        }.onFailure { onResult(it.message) }
    } finally {
        onSigningIn(false)
    }
}
