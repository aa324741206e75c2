package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.mcp.McpUsb
import com.pelberio.mika.mcp.McpAccess
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Settings → Advanced → Computer access: the switch that runs the phone's MCP server for
 * computers, and while it is on, how a computer connects (the script, the forward command, the
 * connect info with its token).
 */
@Composable
fun McpScreen(mcp: McpAccess, onBack: () -> Unit) {
    val state by mcp.state.collectAsState()
    val scope = rememberCoroutineScope()
    PageScaffold(title = stringResource(R.string.mcp_access_title), onBack = onBack) {
        GroupCard {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.mcp_access_switch))
                    Text(stringResource(R.string.mcp_access_switch_sub), style = MikaType.hint)
                }
                Row(Modifier.testTag("mcp-access-switch")) {
                    // Binding the port and writing files stay off the main thread.
                    MikaSwitch(state.on, { on -> scope.launch(Dispatchers.IO) { if (on) mcp.turnOn() else mcp.turnOff() } })
                }
            }
        }
        state.error?.let { FooterNote(stringResource(R.string.mcp_access_failed, it)) }
        if (state.on) {
            GroupLabel(stringResource(R.string.mcp_access_connect))
            GroupCard {
                Column(Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.mcp_access_step_script))
                    Code(state.scriptCommand.orEmpty())
                    Text(stringResource(R.string.mcp_access_step_forward), Modifier.padding(top = 8.dp))
                    Code(McpUsb.forward(state.port ?: 0))
                    Text(stringResource(R.string.mcp_access_step_add), Modifier.padding(top = 8.dp))
                    Code(state.info.orEmpty())
                }
            }
            FooterNote(stringResource(R.string.mcp_access_token_note))
        }
    }
}

@Composable
private fun Code(text: String) {
    SelectionContainer {
        Text(text, Modifier.padding(top = 4.dp), style = MikaType.hint.copy(fontFamily = FontFamily.Monospace))
    }
}
