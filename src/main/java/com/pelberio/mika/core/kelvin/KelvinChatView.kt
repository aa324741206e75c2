/*
 * Snapshot of one chat: state, selection token, optional conversation, messages, a truncation flag
 * and an optional task.
 */
package com.pelberio.mika.core.kelvin

import com.pelberio.mika.core.remote.RemoteTask

data class KelvinChatView(
    val state: String,
    val selectionToken: String,
    val conversation: String? = null,
    val messages: List<KelvinChatMessage> = emptyList(),
    val historyTruncated: Boolean = false,
    val task: RemoteTask? = null,
)
