/*
 * Owner-scoped access to local tasks: chat view, lookup, event history and control actions. Each
 * call takes an owner string. The selection token, view, new-conversation and events calls have
 * defaults of null, false or empty, so implementations only have to supply the rest.
 */
package com.pelberio.mika.core.kelvin

import com.pelberio.mika.core.remote.RemoteTask

interface KelvinLocalTasks {
    fun selectionToken(): String? = null

    fun ownsConversation(owner: String, conversation: String): Boolean

    fun view(owner: String): KelvinChatView? = null

    fun newConversation(owner: String): Boolean = false

    /**
     * Returns null when no task matches.
     */
    fun get(owner: String, id: String): RemoteTask?

    fun current(owner: String): RemoteTask?

    fun events(owner: String, id: String): List<KelvinTaskEvent> = emptyList()

    fun resume(owner: String, id: String): Boolean

    fun cancel(owner: String, id: String): Boolean

    fun steer(owner: String, id: String, text: String): Boolean

    fun answer(owner: String, id: String, text: String, questionId: String): Boolean
}
