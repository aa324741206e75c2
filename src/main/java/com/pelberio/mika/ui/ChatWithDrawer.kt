package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.chat.CurrentChat
import com.pelberio.mika.settings.Prerequisites
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * The chat inside its drawer. The drawer lists the conversations by title (newest first), opens
 * one or a new one, and leads to the other screens; [content] gets a callback that opens it.
 *
 * [reopenDrawer] asks for the drawer to open again (Back came down from a screen the drawer
 * opened); [onDrawerReopened] clears that request once it is open.
 */
@Composable
fun ChatWithDrawer(
    chat: CurrentChat,
    check: Prerequisites.Check,
    reduceMotion: Boolean,
    conversations: () -> List<String>,
    changes: Flow<Int>,
    titleOf: (String) -> String,
    onOpenPlans: () -> Unit,
    onOpenMemory: () -> Unit,
    onOpenBrowser: () -> Unit,
    onOpenScreens: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAbout: () -> Unit,
    aboutDot: Boolean,
    reopenDrawer: Boolean,
    onDrawerReopened: () -> Unit,
    content: @Composable (openDrawer: () -> Unit) -> Unit,
) {
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val version by changes.collectAsState(0)
    val open by chat.open.collectAsState()
    val ids = remember(version, drawer.isOpen) { conversations() }

    fun close(then: () -> Unit) {
        scope.launch { if (reduceMotion) drawer.snapTo(DrawerValue.Closed) else drawer.close() }
        then()
    }

    LaunchedEffect(reopenDrawer) {
        if (reopenDrawer) {
            // Opened at once: the user came back to where they left the drawer.
            drawer.snapTo(DrawerValue.Open)
            onDrawerReopened()
        }
    }

    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet(Modifier.width(300.dp).testTag("chat-drawer-sheet")) {
                Column(Modifier.fillMaxHeight().padding(vertical = 8.dp)) {
                    DrawerEntry(stringResource(R.string.chatui_new), Icons.Rounded.Add, tag = "drawer-new") {
                        close(chat::newConversation)
                    }
                    HorizontalDivider(Modifier.padding(vertical = 4.dp))
                    LazyColumn(Modifier.weight(1f)) {
                        if (ids.isEmpty()) {
                            item {
                                Text(
                                    stringResource(R.string.chatui_no_conversations),
                                    Modifier.padding(24.dp),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        items(ids, key = { it }) { id ->
                            NavigationDrawerItem(
                                label = {
                                    Text(
                                        titleOf(id).ifBlank { stringResource(R.string.chatui_untitled) },
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                },
                                selected = id == open.id,
                                onClick = { close { chat.openConversation(id) } },
                                modifier = Modifier.padding(horizontal = 12.dp).testTag("drawer-conversation"),
                            )
                        }
                    }
                    HorizontalDivider(Modifier.padding(vertical = 4.dp))
                    DrawerEntry(stringResource(R.string.chatui_plans), Icons.Rounded.Checklist) { close(onOpenPlans) }
                    DrawerEntry(stringResource(R.string.chatui_memory), Icons.Rounded.Psychology) { close(onOpenMemory) }
                    DrawerEntry(stringResource(R.string.chatui_browser), Icons.Rounded.Language) { close(onOpenBrowser) }
                    DrawerEntry(stringResource(R.string.chatui_screens), Icons.Rounded.Layers) { close(onOpenScreens) }
                    DrawerEntry(stringResource(R.string.chatui_settings), Icons.Rounded.Settings) { close(onOpenSettings) }
                    DrawerEntry(stringResource(R.string.chatui_about), Icons.Rounded.Info, dot = aboutDot, tag = "drawer-about") {
                        close(onOpenAbout)
                    }
                }
            }
        },
        drawerState = drawer,
    ) {
        content { scope.launch { if (reduceMotion) drawer.snapTo(DrawerValue.Open) else drawer.open() } }
    }
}

/** One entry of the drawer; [dot] marks news behind it (an update for About). */
@Composable
private fun DrawerEntry(
    label: String,
    icon: ImageVector,
    dot: Boolean = false,
    tag: String = "drawer-$label",
    onClick: () -> Unit,
) {
    NavigationDrawerItem(
        label = { Text(label) },
        icon = {
            if (dot) BadgedBox(badge = { Badge() }) { Icon(icon, null) } else Icon(icon, null)
        },
        selected = false,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 12.dp).testTag(tag),
    )
}
