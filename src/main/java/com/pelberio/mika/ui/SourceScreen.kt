package com.pelberio.mika.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** One thing an answer was drawn from: what [tool] read, in [app] (a label) when known. */
data class SourceItem(val tool: String, val app: String?, val text: String)

/** What [SourceScreen] shows: the run's [items], or [fallback] text when there is no record. */
data class SourceUi(val goal: String? = null, val items: List<SourceItem> = emptyList(), val fallback: String? = null)

/**
 * Where an answer came from: the tool results of run [initialRunId] that succeeded, with the apps
 * on screen named through [labelOf]. A message with no run record shows [fallbackText].
 */
class SourceViewModel(
    private val store: RunStore,
    initialRunId: String?,
    private val fallbackText: String?,
    private val labelOf: (String) -> String,
) {
    private val _ui = MutableStateFlow(SourceUi(fallback = fallbackText))
    val ui: StateFlow<SourceUi> = _ui

    init {
        initialRunId?.let(::open)
    }

    /** Shows the sources of run [runId]. */
    fun open(runId: String) {
        val items = store.events(runId).filterIsInstance<RunEvent.Activity>().filter { !it.failed }
            .map { SourceItem(it.kind, it.app?.let(labelOf), it.result) }
        _ui.value = SourceUi(store.summary(runId)?.goal, items, fallbackText.takeIf { items.isEmpty() })
    }
}

/** The sources of an answer. */
@Composable
fun SourceScreen(vm: SourceViewModel, onBack: () -> Unit) {
    val ui by vm.ui.collectAsState()
    val labels = remember { ToolLabels(knownTools()) }
    PageScaffold(stringResource(R.string.engine_source_title), onBack) {
        ui.goal?.let { Text(it, Modifier.padding(vertical = 8.dp), color = MikaTheme.colors.ink2, style = MikaType.hint) }
        if (ui.items.isNotEmpty()) {
            GroupLabel(stringResource(R.string.engine_source_read))
            GroupCard {
                ui.items.forEach { item ->
                    ListRow(
                        if (item.app != null) Icons.Rounded.Apps else Icons.Rounded.Description,
                        listOfNotNull(labels.label(item.tool), item.app).joinToString(" · "),
                        item.text.take(600),
                    )
                }
            }
        }
        ui.fallback?.let { text ->
            GroupCard(Modifier.padding(top = 8.dp)) {
                Text(text, Modifier.padding(16.dp), color = MikaTheme.colors.ink, style = MikaType.body)
            }
        }
        if (ui.items.isEmpty() && ui.fallback == null) EmptyNote(stringResource(R.string.engine_source_empty))
    }
}
