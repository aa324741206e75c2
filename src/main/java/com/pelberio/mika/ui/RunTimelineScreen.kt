/*
 * Shows one recorded run: a summary card once the run has ended, a live pill while it is still
 * running, the memories it was given, and one row per recorded event. `RunTimelineViewModel` reads
 * the summary, events and memories into a single `StateFlow`, once when it is built and again on
 * each `refresh`. The screen collects that flow and, while `live` is true, calls `refresh` once a
 * second. As soon as a refresh finds a summary, `live` turns false and the polling stops.
 * `EventRow`, `statusText` and `statusTone` turn events and status strings into rows and pills.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.pelberio.mika.record.RunSummary
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.StatusPill
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One run's record as the timeline shows it: its [summary] (null while it runs), its [events],
 * the memory texts it was given, and whether it still [live]s in this process.
 */
data class RunTimelineUi(
    val summary: RunSummary? = null,
    val events: List<RunEvent> = emptyList(),
    val memories: List<String> = emptyList(),
    val live: Boolean = false,
)

/** Reads run [runId] from [store] for [RunTimelineScreen]. */
class RunTimelineViewModel(
    private val store: RunStore,
    val runId: String,
    private val usedMemoryTexts: (String) -> List<String>,
    private val hasTaskRun: (String) -> Boolean,
) {
    /**
     * Each refresh replaces the whole value with a new snapshot, so the screen only ever sees
     * complete results from a single refresh.
     */
    private val _ui = MutableStateFlow(RunTimelineUi())
    val ui: StateFlow<RunTimelineUi> = _ui

    init {
        // Reads the run once at construction, so the first collection already has data; these
        // store reads run on whatever thread builds the view model.
        refresh()
    }

    /** Reads the record again (a live run keeps adding to it). */
    fun refresh() {
        // `live` is true only when `hasTaskRun` reports the run and no summary has been written
        // yet. A run that still has a task but already has a summary counts as ended. The summary
        // is read a second time just for this check.
        _ui.value = RunTimelineUi(
            summary = store.summary(runId),
            events = store.events(runId),
            memories = usedMemoryTexts(runId),
            live = hasTaskRun(runId) && store.summary(runId) == null,
        )
    }
}

/** The steps of one run: goal, model notes, tool calls with their results, and how it ended. */
@Composable
fun RunTimelineScreen(vm: RunTimelineViewModel, onBack: () -> Unit) {
    // Collecting here is what makes each `refresh` below redraw the page.
    val ui by vm.ui.collectAsState()
    // A live run is read again every second until its summary is written.
    LaunchedEffect(ui.live) {
        // Reading `ui` here goes through the delegate, so each pass checks the latest state. When
        // `live` flips, the effect's key also changes, so this loop is cancelled and the new
        // effect exits at once.
        while (ui.live) {
            delay(1_000)
            vm.refresh()
        }
    }
    // Built once for the lifetime of this composition from the tools `knownTools()` returns.
    val labels = remember { ToolLabels(knownTools()) }
    PageScaffold(stringResource(R.string.engine_run_title), onBack) {
        // Local copy, so the smart cast to non-null holds inside the card.
        val s = ui.summary
        if (s != null) {
            GroupCard(Modifier.padding(top = 8.dp)) {
                Column(Modifier.padding(16.dp)) {
                    StatusPill(statusText(s.status), statusTone(s.status))
                    Text(s.goal, Modifier.padding(top = 8.dp), color = MikaTheme.colors.ink, style = MikaType.body)
                    // The outcome line is skipped when it is empty or only whitespace.
                    if (s.outcome.isNotBlank()) {
                        Text(s.outcome, Modifier.padding(top = 6.dp), color = MikaTheme.colors.ink2, style = MikaType.hint)
                    }
                    // The duration is truncated to whole seconds by integer division, for example
                    // 12_500 ms shows as 12.
                    Text(
                        stringResource(R.string.engine_run_counts, s.modelCalls, s.toolCalls, (s.endedAtMs - s.startedAtMs) / 1000),
                        Modifier.padding(top = 6.dp),
                        color = MikaTheme.colors.ink3,
                        style = MikaType.caption,
                    )
                }
            }
        } else if (ui.live) {
            // With neither a summary nor a live task, nothing appears above the memories and
            // steps.
            StatusPill(stringResource(R.string.engine_run_live), PillTone.Ok, Modifier.padding(top = 8.dp))
        }
        // The memories section appears only when the run was given at least one memory text.
        if (ui.memories.isNotEmpty()) {
            GroupLabel(stringResource(R.string.engine_run_memories))
            GroupCard {
                ui.memories.forEach { ListRow(Icons.Rounded.Lightbulb, it) }
            }
        }
        GroupLabel(stringResource(R.string.engine_run_steps))
        // An empty event list shows a note instead of an empty card.
        if (ui.events.isEmpty()) {
            EmptyNote(stringResource(R.string.engine_run_empty))
        } else {
            GroupCard {
                ui.events.forEach { event -> EventRow(event, labels) }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

@Composable
private fun EventRow(event: RunEvent, labels: ToolLabels) {
    // `clockOf` formats `HH:mm:ss` using the default locale and the device's time zone.
    val time = clockOf(event.atMs)
    // Assistant messages get a chat bubble and every other role gets a flag. Activity rows show at
    // most 160 characters of the call and 240 of its result on two lines, with a warning tone when
    // it failed. State rows drop a blank detail, so they show only the time with no separator.
    when (event) {
        is RunEvent.Message -> ListRow(
            if (event.role == "assistant") Icons.Rounded.ChatBubbleOutline else Icons.Rounded.Flag,
            event.text,
            "$time · ${event.role}",
        )
        is RunEvent.Activity -> ListRow(
            Icons.Rounded.Build,
            labels.label(event.kind),
            "$time · ${event.text.take(160)}\n${event.result.take(240)}",
            tone = if (event.failed) TileTone.Warn else TileTone.Neutral,
        )
        is RunEvent.State -> ListRow(null, event.name, listOf(time, event.detail).filter { it.isNotBlank() }.joinToString(" · "))
    }
}

/**
 * Any status other than "done" or "failed", including an unknown one, reads as cancelled.
 */
@Composable
private fun statusText(status: String) = when (status) {
    "done" -> stringResource(R.string.engine_status_done)
    "failed" -> stringResource(R.string.engine_status_failed)
    else -> stringResource(R.string.engine_status_cancelled)
}

/**
 * Mirrors `statusText`: any other status gets the muted tone.
 */
private fun statusTone(status: String) = when (status) {
    "done" -> PillTone.Ok
    "failed" -> PillTone.Warn
    else -> PillTone.Off
}

/** [ms] as the local time of day. */
internal fun clockOf(ms: Long): String = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(ms))
