/*
 * Lists the task runs that have not reached a terminal state, each as a row that opens its
 * conversation. `flatMapLatest` switches the runs flow into a `combine` of every run's state flow.
 * As a result, the list is recomputed both when runs are added or removed and when any run's state
 * changes. Each row also collects its own run's state for its subtitle.
 */
package com.pelberio.mika.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayCircleOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.chat.CurrentChat
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.task.TaskRuns
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.NavRow
import com.pelberio.mika.ui.components.PageScaffold

/** The task runs in progress; tapping one opens its conversation. */
@OptIn(ExperimentalCoroutinesApi::class)
@Composable
fun ScreensScreen(taskState: TaskRuns, onBack: () -> Unit, onOpenConversation: (String) -> Unit) {
    // Follows each run's state too, so a run that ends leaves the list at once.
    val live by remember(taskState) {
        // A new run list drops the previous `combine` and starts one over the new runs.
        // `states[i]` lines up with `runs[i]` because both follow the list's order. The empty case
        // emits an empty list directly rather than combining no flows.
        taskState.runs.flatMapLatest { runs ->
            if (runs.isEmpty()) flowOf(emptyList())
            else combine(runs.map { it.state }) { states -> runs.filterIndexed { i, _ -> states[i] !is TaskState.Terminal } }
        }
    }.collectAsState(emptyList())
    // `collectAsState` starts from an empty list, so the empty note shows until the first
    // emission.
    PageScaffold(stringResource(R.string.engine_screens_title), onBack) {
        if (live.isEmpty()) {
            EmptyNote(stringResource(R.string.engine_screens_empty))
        } else {
            GroupCard {
                // `key(run.key)` keeps each row's composition, and its state collection, with the
                // same run when others leave the list.
                live.forEach { run -> key(run.key) { RunRow(run, onOpenConversation) } }
            }
        }
    }
}

@Composable
private fun RunRow(run: TaskRun, onOpenConversation: (String) -> Unit) {
    val state by run.state.collectAsState()
    // The title falls back to the raw goal when `plainTitle` returns a blank string.
    NavRow(
        Icons.Rounded.PlayCircleOutline,
        ChatCopy.plainTitle(run.goal).ifBlank { run.goal },
        { onOpenConversation(run.conversationId) },
        subtitle = stateLine(state),
    )
}

/**
 * In the working status, a `Running` state shows its progress text; without progress it shows the
 * thinking string. Any other status uses the first part of `ChatCopy.subtitle`, or an empty string
 * when that is null.
 */
@Composable
private fun stateLine(state: TaskState): String = when (val status = CurrentChat.statusOf(state)) {
    is ExchangeStatus.Working -> (state as? TaskState.Running)?.progress ?: stringResource(R.string.engine_thinking)
    else -> ChatCopy.subtitle(Exchange("", status), null)?.first ?: ""
}
