/*
 * Lists every recorded goal as a tappable row with its plain title and a status pill, and reads
 * the list again whenever the store reports a change. The store is remembered for the given
 * context. Its `changes` flow is collected as state, and each new version value makes `allTurns()`
 * run again. With no turns the page shows only an empty note. `statusPill` turns a stored status
 * string into a label and a tone.
 */
package com.pelberio.mika.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.StatusPill
import com.pelberio.mika.ui.components.SubPage
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * The goals the app has recorded (every turn of every conversation), newest first, each with how
 * it ended; a tap opens its conversation through [onOpen].
 */
@Composable
fun PlansScreen(context: Context, onBack: () -> Unit, onOpen: (String) -> Unit) {
    // Keyed on `context`, so the same context reuses the store across recompositions and a
    // different context fetches it again.
    val store = remember(context) { ConversationStore.shared(context) }
    // Each value this flow emits recomposes the screen and, through the key below, causes a fresh
    // read of the turns.
    val version by store.changes.collectAsState()
    // `allTurns()` runs during composition, and only when `version` changes, not on every
    // recomposition.
    val plans = remember(version) { store.allTurns() }
    SubPage(stringResource(R.string.chatui_plans), onBack) {
        if (plans.isEmpty()) {
            EmptyNote(stringResource(R.string.chatui_plans_empty), Modifier.testTag("plans-empty"))
            // Leaves the `SubPage` body early, so an empty list never draws an empty `GroupCard`.
            return@SubPage
        }
        GroupCard {
            // Each entry pairs a conversation id with a turn; the id is what a tap hands to
            // `onOpen`.
            plans.forEach { (conversation, turn) ->
                Column(
                    Modifier.fillMaxWidth().clickable { onOpen(conversation) }
                        .padding(horizontal = 16.dp, vertical = 12.dp).testTag("plan-row"),
                ) {
                    // Long goals are cut to two lines and end with an ellipsis.
                    Text(
                        ChatCopy.plainTitle(turn.userText),
                        color = MikaTheme.colors.ink,
                        style = MikaType.body,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // `statusPill` reads string resources, so it is `@Composable` and can only be
                    // called inside composition like here.
                    val (label, tone) = statusPill(turn.status)
                    StatusPill(label, tone)
                }
            }
        }
    }
}

/** The pill for a stored turn's status. */
@Composable
private fun statusPill(status: String): Pair<String, PillTone> = when (status) {
    // The status is matched against the store's constants. Any other string, including an unknown
    // one, falls to the last branch, which shows the working line for a blank `Working` exchange
    // with a neutral tone.
    ConversationStore.STATUS_DONE -> ChatCopy.effectLabel("completed") to PillTone.Ok
    ConversationStore.STATUS_FAILED -> ChatCopy.effectLabel("failed") to PillTone.Warn
    // Unlike done and failed, the cancelled label comes straight from a string resource rather
    // than from `ChatCopy`.
    ConversationStore.STATUS_CANCELLED -> stringResource(R.string.chatui_cancelled) to PillTone.Off
    else -> ChatCopy.progressLine(Exchange("", ExchangeStatus.Working)) to PillTone.Neutral
}
