/*
 * Lays out the memory page body in Compose from a MemoryUi state and a MemoryViewModel. The
 * internal ColumnScope function turns its plain arguments into State objects and shows an undo
 * card when the view model reports a forgotten memory. It then builds the private content class
 * and invokes it. That class reads the state on each composition to draw the notice, segment
 * switcher, optional search field, the chosen segment's section, switches, saved data and a
 * clear-all row, and it sends user actions to the view model. Relay lets the child content treat
 * the caller's callbacks as MutableState writes.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.SearchField
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * The outer function builds a new instance on each call, so only the State and MutableState fields
 * carry changes between recompositions.
 */
@Suppress("LongParameterList")
private class MemoryScreenContent(
    private val vm: MemoryViewModel,
    private val searchable: Boolean,
    private val webSitesCount: Int?,
    private val routesCount: Int?,
    private val ui: State<MemoryUi>,
    private val searching: MutableState<Boolean>,
    private val acting: MutableState<Row?>,
    private val adding: MutableState<Boolean>,
    private val onOpenWebSites: (() -> Unit)?,
    private val onOpenRoutes: (() -> Unit)?,
) {
    @Composable
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    operator fun invoke() {
        // The notice card content is fixed; only its presence depends on the state.
        if (ui.value.brokenNotice != null) {
            GroupCard { MemoryBrokenNoticeContent() }
        }

        // With pendingCount 3 the tab shows memory_pending_n formatted with 3. With 0 it shows the
        // plain memory_pending label.
        val pendingTab = if (ui.value.pendingCount > 0) stringResource(R.string.memory_pending_n, ui.value.pendingCount) else stringResource(R.string.memory_pending)
        // Both selected and onSelect index Segment.entries, so the labels must follow that entry
        // order for a tap to pick the segment it shows.
        SegmentedControl(
            labels = listOf(stringResource(R.string.memory_memory), stringResource(R.string.memory_skills), pendingTab),
            selected = Segment.entries.indexOf(ui.value.segment),
            onSelect = { vm.select(Segment.entries[it]) },
            tags = SEGMENT_TAGS,
        )

        // A non-empty query keeps the field visible even after searching turns false, so an active
        // filter is not hidden.
        if (searchable && (searching.value || ui.value.query.isNotEmpty())) {
            SearchField(value = ui.value.query, onValueChange = vm::search, modifier = Modifier.testTag("memory-search"), placeholder = stringResource(R.string.search))
        }

        when (ui.value.segment) {
            Segment.Memories -> {
                if (ui.value.rows.isEmpty()) {
                    GroupLabel("")
                    // A blank query means there are no memories at all; otherwise the search
                    // matched nothing.
                    EmptyNote(stringResource(if (ui.value.query.isBlank()) R.string.memory_empty else R.string.not_found))
                }
                // Rows whose kind matches no KIND_GROUPS entry are not drawn here.
                for ((kind, label) in KIND_GROUPS) {
                    val rows = ui.value.rows.filter { it.kind == kind }
                    if (rows.isNotEmpty()) {
                        GroupLabel(label)
                        GroupCard { MemoryRowsContent(rows, acting) }
                    }
                }
                GroupLabel("")
                GroupCard { MemoryAddContent(adding) }
            }

            Segment.Skills -> SkillsSection(vm, ui.value.skills, alonePanel = false)

            Segment.Pending -> {
                // pendingCount also counts skill drafts and draft app knowledge. With no memory
                // drafts but two skill drafts the count is 2, so neither the empty note nor the
                // pending card appears and only the skills section follows.
                if (ui.value.pendingCount == 0) { GroupLabel(""); EmptyNote(stringResource(R.string.memory_nothing_pending)) }
                if (ui.value.pending.isNotEmpty()) {
                    GroupLabel(stringResource(R.string.memory_pending_title))
                    GroupCard { MemoryPendingContent(ui, vm) }
                }
                SkillsSection(vm, ui.value.skills, alonePanel = true)
            }
        }

        GroupLabel(stringResource(R.string.memory_switches))
        GroupCard { MemorySwitchesContent(vm, ui) }

        // The card appears when either count is known, and a null count is passed on as it is.
        if (webSitesCount != null || routesCount != null) {
            GroupLabel(stringResource(R.string.settings_saved_data))
            GroupCard { MemorySavedDataContent(webSitesCount, routesCount, onOpenWebSites, onOpenRoutes)}
        }

        GroupCard {
            ListRow(
                icon = MikaIcons.close,
                title = stringResource(R.string.routes_clear_all),
                subtitle = stringResource(R.string.memory_clear_sub),
                valuePrimary = true,
                valueColor = MikaTheme.colors.bad,
                tone = TileTone.Bad,
                onClick = vm::clearAll,
            )
        }
    }
}

/**
 * The memory page's body as MemoryScreen calls it: hands the content class its values as the
 * states it reads, with a chosen row going to [onEdit] and the add card to [onAdd].
 */
@Composable
@Suppress("LongParameterList")
internal fun ColumnScope.MemoryScreenContent(
    vm: MemoryViewModel,
    searchVisible: Boolean,
    sitesCount: Int?,
    routesCount: Int?,
    ui: MemoryUi,
    searching: Boolean,
    onEdit: (Row) -> Unit,
    onAdd: () -> Unit,
    onWebSites: () -> Unit,
    onRoutes: () -> Unit,
) {
    // rememberUpdatedState returns State objects that stay the same across recompositions while
    // their value tracks the latest argument. This lets the Relays remembered once below see the
    // current searching flag and callbacks instead of the first composition's.
    val uiState = rememberUpdatedState(ui)
    val searchingState = rememberUpdatedState(searching)
    val edit = rememberUpdatedState(onEdit)
    val add = rememberUpdatedState(onAdd)
    // A memory just forgotten can be brought back from here.
    vm.forgotten.collectAsState().value?.let { text ->
        GroupCard {
            ListRow(null, stringResource(R.string.memory_forgot, text), trailing = {
                Link(stringResource(R.string.memory_undo)) { vm.undo() }
            })
        }
    }
    // searching ignores writes and only mirrors the caller's flag. acting always reads null and
    // sends a written non-null row to onEdit. adding always reads false and calls onAdd when true
    // is written.
    MemoryScreenContent(
        vm = vm,
        searchable = searchVisible,
        webSitesCount = sitesCount,
        routesCount = routesCount,
        ui = uiState,
        searching = remember { Relay({ searchingState.value }) {} },
        acting = remember { Relay<Row?>({ null }) { row -> row?.let { edit.value(it) } } },
        adding = remember { Relay({ false }) { if (it) add.value() } },
        onOpenWebSites = onWebSites,
        onOpenRoutes = onRoutes,
    ).invoke()
}

// A MutableState whose writes are events for the caller rather than stored values.
private class Relay<T>(private val read: () -> T, private val write: (T) -> Unit) : MutableState<T> {
    /**
     * Each read calls read again, so nothing is stored and a write is not seen by the next read
     * unless the caller's state changes.
     */
    override var value: T
        get() = read()
        set(v) = write(v)

    override fun component1(): T = value

    /**
     * Destructuring yields the write function itself, which has the same effect as assigning
     * value.
     */
    override fun component2(): (T) -> Unit = write
}
