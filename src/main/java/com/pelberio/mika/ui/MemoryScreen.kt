/*
 * Shows and edits the memory settings: MemoryDataScreen switches between the memory home page and
 * the web-site and route subpages using one saveable page value, and sends back presses on a
 * subpage to home. MemoryScreen reads the view model's ui state and keeps local state for which
 * dialog is open: the action sheet for a tapped row, the edit dialog, the add dialog and the
 * search toggle. The view model state drives the message dialog and the two-step clear dialog.
 * EditDialog gathers content, space-separated keywords and, when adding, a kind, then passes them
 * to its onSave callback.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelberio.mika.R
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.ActionSheet
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.KeyboardDismissArea
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.components.SheetAction
import com.pelberio.mika.ui.components.SubPage
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * One test tag per Segment entry, in enum order, built from the entry name; for example Skills
 * gives "segment-Skills".
 */
internal val SEGMENT_TAGS = Segment.entries.map { "segment-${it.name}" }
/**
 * This is a getter, so tr runs on every read and the labels follow the current language.
 * EditDialog looks up the chosen kind by index here, so this order must match KIND_NAMES and the
 * kind tags.
 */
internal val KIND_GROUPS: List<Pair<MemoryKind, String>>
    get() = listOf(
        MemoryKind.fact to tr(R.string.memory_about_you),
        MemoryKind.preference to tr(R.string.memory_preferences),
        MemoryKind.procedure to tr(R.string.memory_procedures),
    )
/**
 * Labels for the kind selector in EditDialog, where index 0 is fact, 1 is preference and 2 is
 * procedure. They must stay in the same order as KIND_GROUPS.
 */
private val KIND_NAMES: List<String>
    get() = listOf(
        tr(R.string.memory_fact),
        tr(R.string.memory_preferences),
        tr(R.string.memory_procedures),
    )

/**
 * Pages of the memory data area; rememberSaveable in MemoryDataScreen restores the chosen one.
 */
private enum class MemoryDataPage { Home, WebSites, Routes }

@Composable
fun MemoryDataScreen(
    vm: MemoryViewModel,
    webSites: WebSitesState,
    routesCount: Int?,
    onClearRoutes: () -> Unit,
    onBack: () -> Unit,
) {
    // Saved with rememberSaveable, so an open subpage survives configuration changes.
    var page by rememberSaveable { mutableStateOf(MemoryDataPage.Home) }
    // The handler exists only off Home, so back on a subpage returns to Home; on Home,
    // MemoryScreen's own BackHandler calls onBack instead.
    if (page != MemoryDataPage.Home) {
        BackHandler { page = MemoryDataPage.Home }
    }
    when (page) {
        // The sites count is taken from the size of the current web-site list.
        MemoryDataPage.Home -> MemoryScreen(
            vm = vm,
            onBack = onBack,
            sitesCount = webSites.sites.size,
            onWebSites = { page = MemoryDataPage.WebSites },
            routesCount = routesCount,
            onRoutes = { page = MemoryDataPage.Routes },
        )

        MemoryDataPage.WebSites -> WebSitesScreen(
            state = webSites,
            onBack = { page = MemoryDataPage.Home },
        )

        // Clearing routes goes straight to the caller; this screen only passes the callback
        // through.
        MemoryDataPage.Routes -> RoutesScreen(
            count = routesCount,
            onClearAll = onClearRoutes,
            onBack = { page = MemoryDataPage.Home },
        )
    }
}

@Composable
fun MemoryScreen(
    vm: MemoryViewModel,
    onBack: () -> Unit,
    sitesCount: Int? = null,
    onWebSites: () -> Unit = {},
    routesCount: Int? = null,
    onRoutes: () -> Unit = {},
) {
    BackHandler(onBack = onBack)
    val ui by vm.ui.collectAsState()
    // The sheet, editing and adding flags use plain remember, so an open dialog is dropped on
    // recreation, while searching below is restored.
    var editing by remember { mutableStateOf<Row?>(null) }
    var sheet by remember { mutableStateOf<Row?>(null) }
    var adding by remember { mutableStateOf(false) }
    var searching by rememberSaveable { mutableStateOf(false) }
    // No search action is offered on the Skills segment.
    val searchVisible = ui.segment != Segment.Skills
    SubPage(
        title = stringResource(R.string.settings_memory_data),
        onBack = onBack,
        trailing = if (searchVisible) {
            {
                BarIconButton(MikaIcons.Search, stringResource(R.string.search), {
                    searching = !searching
                    // Closing the search bar also clears the query.
                    if (!searching) vm.search("")
                })
            }
        } else {
            // A null trailing slot leaves the bar with no action button.
            null
        },
    ) {
        MemoryScreenContent(
            vm = vm,
            searchVisible = searchVisible,
            sitesCount = sitesCount,
            routesCount = routesCount,
            ui = ui,
            searching = searching,
            onEdit = { sheet = it },
            onAdd = { adding = true },
            onWebSites = onWebSites,
            onRoutes = onRoutes,
        )
    }

    // A non-null sheet row shows its actions; Edit hands the same row to the edit dialog.
    sheet?.let { row ->
        ActionSheet(
            title = row.content,
            actions = listOf(
                SheetAction(stringResource(R.string.edit_it)) {
                    editing = row
                },
                SheetAction(stringResource(if (row.pinned) R.string.unpin else R.string.pin)) {
                    // Flips the pin using the pinned value captured when the sheet opened.
                    vm.setPinned(row.id, !row.pinned)
                },
                SheetAction(stringResource(R.string.confirm_delete), destructive = true) {
                    vm.delete(row.id)
                },
            ),
            onDismiss = { sheet = null },
        )
    }

    // The kind argument is ignored here: editing changes only content and keywords, and withKind
    // is false.
    editing?.let { row ->
        EditDialog(
            title = stringResource(R.string.edit_it),
            text = row.content,
            words = row.keywords,
            onDismiss = { editing = null },
        ) { content, words, _ ->
            vm.edit(row.id, content, words)
            // Clearing editing after saving removes the dialog from composition.
            editing = null
        }
    }

    // Adding starts from empty fields, and the kind comes from the segmented control.
    if (adding) {
        EditDialog(
            title = stringResource(R.string.memory_add),
            text = "",
            words = emptyList(),
            withKind = true,
            onDismiss = { adding = false },
        ) { content, words, kind ->
            vm.add(kind, content, words)
            adding = false
        }
    }

    // Tapping outside and tapping Done both call dismissMessage, which should clear ui.message and
    // close the dialog.
    ui.message?.let { text ->
        AlertDialog(
            onDismissRequest = vm::dismissMessage,
            confirmButton = { TextButton(vm::dismissMessage) { Text(stringResource(R.string.done_action)) } },
            text = { Text(text) },
        )
    }

    // Clearing all memory asks twice before it goes through.
    if (ui.clearStage > 0) {
        // At stage 1 the button calls confirmClear and reads "confirm delete". Any higher stage
        // shows the final warning and calls clearAll. Cancel at any stage calls cancelClear.
        AlertDialog(
            onDismissRequest = vm::cancelClear,
            confirmButton = {
                TextButton(onClick = {
                    if (ui.clearStage == 1) vm.confirmClear() else vm.clearAll()
                }) {
                    val label = if (ui.clearStage == 1) R.string.memory_clear_confirm_delete else R.string.memory_clear_forever
                    Text(stringResource(label), color = MikaTheme.colors.danger)
                }
            },
            dismissButton = { TextButton(vm::cancelClear) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(if (ui.clearStage == 1) R.string.memory_clear_q else R.string.memory_clear_sure)) },
            text = { Text(stringResource(if (ui.clearStage == 1) R.string.memory_clear_body else R.string.memory_clear_final)) },
        )
    }
}

@Composable
internal fun SwitchRow(title: String, subtitle: String, on: Boolean, enabled: Boolean = false, onChange: (Boolean) -> Unit) {
    ListRow(null, title, subtitle, enabled) {
        MikaSwitch(on, onChange)
    }
}

@Composable
internal fun MemoryRow(row: Row, enabled: Boolean, onClick: () -> Unit) {
    // The first line is the source, with a pinned prefix when the row is pinned. A second "was"
    // line is added only when replaces is not null, so a pinned row that replaces another shows
    // two lines.
    val supporting = buildList {
        add((if (row.pinned) stringResource(R.string.memory_pinned_prefix) else "") + row.source)
        row.replaces?.let { add(stringResource(R.string.memory_was, it)) }
    }.joinToString("\n")
    // The tag lets UI tests find each memory row.
    Box(Modifier.testTag("memory-row")) {
        ListRow(null, row.content, supporting, enabled, onClick = onClick, trailing = null)
    }
}

@Composable
fun Link(text: String, onClick: () -> Unit) {
    // The padding enlarges the tap area around the accent-coloured text.
    Text(
        text,
        color = MikaTheme.colors.accent,
        style = MikaType.hint,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

@Composable
private fun EditDialog(
    title: String,
    text: String,
    words: List<String>,
    onDismiss: () -> Unit,
    withKind: Boolean = false,
    onSave: (String, List<String>, MemoryKind) -> Unit,
) {
    // The remembered values are read only when the dialog first enters composition; later changes
    // to text or words do not reset them.
    var content by remember { mutableStateOf(text) }
    var keywords by remember { mutableStateOf(words.joinToString(" ")) }
    // Index into KIND_GROUPS and KIND_NAMES; the default of 0 selects fact.
    var kind by remember { mutableIntStateOf(0) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    // Keywords are entered space-separated.
                    onSave(
                        content,
                        keywords.split(Regex("\\s+")).filter { it.isNotBlank() },
                        KIND_GROUPS[kind].first,
                    )
                },
                modifier = Modifier.testTag("memory-save"),
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(title) },
        text = {
            KeyboardDismissArea {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The kind selector is shown only when withKind is true, which is the add dialog.
                if (withKind) {
                    SegmentedControl(
                        labels = KIND_NAMES,
                        selected = kind,
                        tags = listOf("kind-fact", "kind-preference", "kind-procedure"),
                        onSelect = { kind = it },
                    )
                }
                // Multi-line content field with a minimum height of 100dp.
                OutlinedTextField(
                    content,
                    { content = it },
                    label = { Text(stringResource(R.string.content_label)) },
                    singleLine = false,
                    modifier = Modifier
                        .testTag("memory-content")
                        .fillMaxWidth()
                        .heightIn(min = 100.dp),
                )
                // Single-line keywords field; its text is split into keywords only on save.
                OutlinedTextField(
                    keywords,
                    { keywords = it },
                    label = { Text(stringResource(R.string.keywords_label)) },
                    singleLine = true,
                    modifier = Modifier
                        .testTag("memory-keywords")
                        .fillMaxWidth(),
                )
            }
            }
        },
    )
}
