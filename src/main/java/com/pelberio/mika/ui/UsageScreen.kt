/*
 * Lists model use per provider, from the usage counter's per-provider map, most requests first.
 * Each row names its provider through the providers flow, and a text button clears the counts. An
 * empty map shows a note and no reset button.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.UsageCounter
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.PageScaffold
import kotlinx.coroutines.flow.StateFlow

/** The requests and tokens chats used, per provider; a removed provider shows by its id. */
@Composable
fun UsageScreen(usage: UsageCounter, providers: StateFlow<List<Provider>>, onBack: () -> Unit) {
    // Both flows are collected, so the list redraws when a count changes and when a provider is
    // renamed or removed.
    val counts by usage.byProvider.collectAsState()
    val list by providers.collectAsState()
    PageScaffold("Usage", onBack) {
        if (counts.isEmpty()) {
            EmptyNote("No model use counted yet.")
        } else {
            GroupCard {
                // The sort is stable: for counts {a: 3 requests, b: 10}, b comes first, and ties
                // keep the map's own order. An id that matches no provider in the list shows as
                // the raw id.
                counts.entries.sortedByDescending { it.value.requests }.forEach { (id, use) ->
                    ListRow(
                        null,
                        list.firstOrNull { it.id == id }?.let(ModelsCopy::providerName) ?: id,
                        subtitle = "${use.requests} requests · ${use.inputTokens} tokens in · ${use.outputTokens} tokens out",
                        modifier = Modifier.testTag("usage-$id"),
                    )
                }
            }
            // The reset button is offered only when there is something to reset, since the empty
            // branch above shows only the note.
            MikaButton("Reset counts", usage::reset, Modifier.padding(top = 12.dp), kind = ButtonKind.Text)
        }
    }
}
