/*
 * Lets the user view, add, edit, delete, test and sign in to the server configurations held in an
 * McpServerStore. The screen observes the store's server and health flows and opens one dialog for
 * both adding and editing. The dialog keeps every form field as local state. On Save, Test or Sign
 * in it passes them through saveServer, which builds a config with buildConfig and then adds it to
 * the store or updates it. After the first successful add, the dialog keeps the new id, so later
 * actions in the same dialog update that entry instead of adding another.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.settings.McpServerConfig
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.SegmentedControl
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Shows the stored servers, or an empty-state card when there are none, plus Add and Refresh all
 * buttons; the dialog opens when adding is true or editing holds a server picked from the list.
 */
@Composable
fun McpServersScreen(store: McpServerStore, onBack: () -> Unit) {
    val servers by store.servers.collectAsState()
    val health by store.health.collectAsState()
    var editing by remember { mutableStateOf<McpServerConfig?>(null) }
    var adding by remember { mutableStateOf(false) }
    // True from the Refresh all tap until refreshAllServers calls back; while true, the button
    // shows the testing label and is disabled, so a second refresh cannot start on top of the
    // first.
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    PageScaffold(title = stringResource(R.string.mcp_servers_title), onBack = onBack) {
        if (servers.isEmpty()) {
            GroupCard {
                Text(stringResource(R.string.mcp_servers_empty))
            }
        } else {
            GroupCard {
                McpServerList(servers, health, { editing = it }, store)
            }
        }
        Row(
            Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            MikaButton(
                stringResource(R.string.mcp_servers_add),
                { adding = true },
                size = ButtonSize.Small,
            )
            MikaButton(
                stringResource(
                    if (refreshing) R.string.mcp_servers_testing else R.string.mcp_servers_refresh_all,
                ),
                {
                    refreshing = true
                    // The scope comes from rememberCoroutineScope, so leaving the screen cancels
                    // the refresh; the callback passed here is the only place refreshing is reset.
                    scope.launch {
                        refreshAllServers(store) { refreshing = false }
                    }
                },
                enabled = !refreshing && servers.isNotEmpty(),
                size = ButtonSize.Small,
            )
        }
        GroupLabel(stringResource(R.string.mcp_servers_help))
        Text(stringResource(R.string.mcp_servers_help_text), Modifier.padding(horizontal = 16.dp))
    }
    // Both callbacks clear both flags, so every close path removes the dialog from composition and
    // discards its remembered form state; the next open starts fresh from the chosen server or
    // from empty fields.
    if (adding || editing != null) {
        McpServerDialog(
            store,
            editing,
            { adding = false; editing = null },
            { adding = false; editing = null },
        )
    }
}

/**
 * Add/edit form for one server: with initial null it starts empty and is titled Add, otherwise it
 * is prefilled from initial; Save closes on success, while Test and Sign in save first and keep
 * the dialog open.
 */
@Composable
private fun McpServerDialog(
    store: McpServerStore,
    initial: McpServerConfig?,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
) {
    var name by remember { mutableStateOf(initial?.name.orEmpty()) }
    var url by remember { mutableStateOf(initial?.url.orEmpty()) }
    // Always starts blank, even when editing; a blank token on save leaves any stored token
    // untouched, so the field only needs filling to replace it.
    var token by remember { mutableStateOf("") }
    var allowLocalHttp by remember { mutableStateOf(initial?.allowLocalHttp == true) }
    var trustAnnotations by remember { mutableStateOf(initial?.trust == "trust-annotations") }
    var useOAuth by remember { mutableStateOf(initial?.auth == "oauth") }
    var transport by remember { mutableStateOf(initial?.transport ?: "streamable-http") }
    var command by remember { mutableStateOf(initial?.command.orEmpty()) }
    // Shows the list as one string, e.g. [read, search] becomes "read, search"; a null list shows
    // an empty field.
    var allowlist by remember { mutableStateOf(initial?.allowedTools?.joinToString(", ").orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    var testing by remember { mutableStateOf(false) }
    var signingIn by remember { mutableStateOf(false) }
    // Null for a new server until saveServer reports the id of the first successful add, after
    // which every save in this dialog is an update; without it, pressing Test and then Save on a
    // new server would add it twice.
    var savedId by remember { mutableStateOf(initial?.id) }
    val scope = rememberCoroutineScope()
    // Context and the sign-in strings are read here because LocalContext and stringResource are
    // only readable during composition, not inside the click handlers and coroutines that use
    // them.
    val context = LocalContext.current
    val signInLabel = stringResource(R.string.mcp_servers_sign_in)
    val signInOk = stringResource(R.string.mcp_servers_sign_in_ok)
    // Must stay in the same order as transportLabels, since the segmented control's index selects
    // from both lists.
    val transports = listOf("streamable-http", "http-sse", "stdio")
    val transportLabels = listOf(
        stringResource(R.string.mcp_servers_transport_http),
        stringResource(R.string.mcp_servers_transport_sse),
        stringResource(R.string.mcp_servers_transport_stdio),
    )

    // Stores the current form; returns the stored config, or null after reporting the error.
    fun save(): McpServerConfig? = saveServer(
        store,
        initial,
        savedId,
        name,
        transport,
        url,
        allowLocalHttp,
        trustAnnotations,
        useOAuth,
        command,
        allowlist,
        token,
        { savedId = it },
    ) { error = it }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                stringResource(
                    if (initial == null) R.string.mcp_servers_add else R.string.mcp_servers_edit,
                ),
            )
        },
        text = {
            Column {
                val fieldModifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                OutlinedTextField(
                    name,
                    { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.mcp_servers_name)) },
                    singleLine = true,
                )
                SegmentedControl(
                    labels = transportLabels,
                    selected = transports.indexOf(transport).coerceAtLeast(0),
                    onSelect = { transport = transports[it] },
                    modifier = Modifier.padding(top = 8.dp),
                )
                // Fields hidden for the other transport keep their values in state; buildConfig is
                // what blanks url for stdio and command for the rest.
                if (transport == "stdio") {
                    OutlinedTextField(
                        command,
                        { command = it },
                        modifier = fieldModifier,
                        label = { Text(stringResource(R.string.mcp_servers_command)) },
                        singleLine = true,
                    )
                    Text(stringResource(R.string.mcp_servers_stdio_help), Modifier.padding(top = 4.dp))
                } else {
                    OutlinedTextField(
                        url,
                        { url = it },
                        modifier = fieldModifier,
                        label = { Text(stringResource(R.string.mcp_servers_url)) },
                        singleLine = true,
                    )
                    // With OAuth on, this field is hidden, but any text already typed in it is
                    // still passed to saveServer.
                    if (!useOAuth) {
                        OutlinedTextField(
                            token,
                            { token = it },
                            modifier = fieldModifier,
                            label = { Text(stringResource(R.string.mcp_servers_token)) },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                        )
                    }
                }
                OutlinedTextField(
                    allowlist,
                    { allowlist = it },
                    modifier = fieldModifier,
                    label = { Text(stringResource(R.string.mcp_servers_allowed_tools)) },
                    singleLine = true,
                )
                if (transport != "stdio") {
                    ToggleRow(stringResource(R.string.mcp_servers_use_oauth), useOAuth) { useOAuth = it }
                }
                // The config is saved before signInServer runs, so the store holds the current
                // form and its id; a failed save returns early and leaves the error text shown.
                if (useOAuth && transport != "stdio") {
                    TextButton(onClick = {
                        val saved = save() ?: return@TextButton
                        signingIn = true
                        scope.launch {
                            signInServer(store, saved, context, signInOk, { error = it }) { signingIn = it }
                        }
                    }) { Text(signInLabel) }
                }
                if (transport != "stdio") {
                    ToggleRow(
                        stringResource(R.string.mcp_servers_allow_local_http),
                        allowLocalHttp,
                    ) { allowLocalHttp = it }
                }
                // Shown for every transport, unlike the OAuth and local HTTP toggles; hidden
                // toggles keep their last value, and allowLocalHttp is saved as it stands even for
                // stdio.
                ToggleRow(
                    stringResource(R.string.mcp_servers_trust_annotations),
                    trustAnnotations,
                ) { trustAnnotations = it }
                error?.let { Text(it, Modifier.padding(top = 6.dp)) }
                if (testing) Text(stringResource(R.string.mcp_servers_testing), Modifier.padding(top = 6.dp))
                if (signingIn) Text(stringResource(R.string.mcp_servers_signing_in), Modifier.padding(top = 6.dp))
                // Only offered for a server that existed when the dialog opened; a server added
                // earlier in this same dialog gets no delete button.
                if (initial != null) {
                    TextButton(onClick = {
                        store.remove(initial.id)
                        onChanged()
                    }) { Text(stringResource(R.string.mcp_servers_delete)) }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (save() != null) onChanged()
            }) { Text(stringResource(R.string.mcp_servers_save)) }
        },
        dismissButton = {
            TextButton(onClick = {
                val saved = save()
                if (saved != null) {
                    // Set before launching so the testing text appears at once; testAndSaveServer
                    // is handed the setter for this flag, and the dismiss slot used for Test does
                    // not close the dialog.
                    testing = true
                    scope.launch {
                        testAndSaveServer(store, saved, { error = it }) { testing = it }
                    }
                }
            }) { Text(stringResource(R.string.mcp_servers_test)) }
        },
    )
}

private fun buildConfig(
    initial: McpServerConfig?,
    savedId: String?,
    name: String,
    transport: String,
    url: String,
    allowLocalHttp: Boolean,
    trustAnnotations: Boolean,
    useOAuth: Boolean,
    command: String,
    allowlist: String,
): McpServerConfig = McpServerConfig(
    id = savedId ?: initial?.id ?: UUID.randomUUID().toString(),
    name = name.trim(),
    url = if (transport == "stdio") "" else url.trim(),
    allowLocalHttp = allowLocalHttp,
    transport = transport,
    command = if (transport == "stdio") command.trim() else "",
    auth = if (useOAuth && transport != "stdio") "oauth" else "token",
    trust = if (trustAnnotations) "trust-annotations" else "restricted",
    allowedTools = allowlist
        .split(',')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .ifEmpty { null },
)

/**
 * Writes the form to the store. onError gets the failure message, or null on success to clear an
 * earlier error. Returns the built config on success and null on failure.
 */
private fun saveServer(
    store: McpServerStore,
    initial: McpServerConfig?,
    savedId: String?,
    name: String,
    transport: String,
    url: String,
    allowLocalHttp: Boolean,
    trustAnnotations: Boolean,
    useOAuth: Boolean,
    command: String,
    allowlist: String,
    token: String,
    onSavedId: (String) -> Unit,
    onError: (String?) -> Unit,
): McpServerConfig? {
    val config = buildConfig(
        initial,
        savedId,
        name,
        transport,
        url,
        allowLocalHttp,
        trustAnnotations,
        useOAuth,
        command,
        allowlist,
    )
    // savedId, not initial, chooses between add and update, so a server already added by an
    // earlier Test or Sign in is updated here; initial stays null for such a server, so the OAuth
    // clear below never runs for it.
    val result = if (savedId == null) {
        // The token is passed only if one was typed, and the id reported back is taken from the
        // store's result, not from config.
        store.add(config, token.takeIf { it.isNotBlank() }).onSuccess { onSavedId(it.id) }
    } else {
        store.update(config).onSuccess {
            if (token.isNotBlank()) store.setToken(config.id, token)
            // Switching an existing server from OAuth to token auth drops its stored OAuth state.
            // The check uses the auth the dialog opened with and the auth being saved.
            if (config.auth != "oauth" && initial?.auth == "oauth") store.clearOAuth(config.id)
        }
    }
    // On failure, the exception's message becomes the dialog's error text and the caller gets
    // null, so it neither closes the dialog nor starts a test or sign-in.
    result.exceptionOrNull()?.let {
        onError(it.message)
        return null
    }
    onError(null)
    return config
}

/**
 * A checkbox with a label beside it; only the checkbox reacts to taps, because the row and the
 * text have no click handling.
 */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp),
    ) {
        Checkbox(checked, onCheckedChange)
        Text(label, Modifier.padding(start = 4.dp))
    }
}
