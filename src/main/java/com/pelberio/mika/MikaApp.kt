package com.pelberio.mika

import android.app.Application
import com.pelberio.mika.about.updateChecker
import com.pelberio.mika.i18n.I18n
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.CurrentChat
import com.pelberio.mika.mcp.McpAccess
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.task.KelvinTaskMirror
import com.pelberio.mika.task.RemoteTaskHub
import com.pelberio.mika.task.TaskRuns
import com.pelberio.mika.core.gate.Approvals
import com.pelberio.mika.settings.KelvinAccountStore
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.UsageCounter
import com.pelberio.mika.voice.SpeechSettings

/**
 * The application and composition root: it creates the stores and services once and exposes
 * them to the screens, services and tasks that read them through `applicationContext`.
 *
 * Each field is created on first use, so the order in which they are read does not matter.
 */
class MikaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // tr/trPlural read the app's resources outside composition, so they need the context first.
        I18n.init(this)
    }

    // Fields, one line each: `val name by lazy { Type(this) }`.
    val conversations by lazy { ConversationStore.shared(this) }
    val chat by lazy { CurrentChat(this) }
    val usage by lazy { UsageCounter(this) }
    val kelvinAccount by lazy { KelvinAccountStore.of(this) }
    val providers by lazy { ProviderStore(this, usage, kelvinAccount) }
    val remoteTasks by lazy { RemoteTaskHub(this) }
    val kelvinTaskMirror by lazy { KelvinTaskMirror(this) }
    val mcpServers by lazy { McpServerStore(this) }
    val mcp by lazy { McpAccess(this) }
    val taskState by lazy { TaskRuns() }
    val approvals by lazy { Approvals(this) }
    val approvalControl by lazy { approvals }
    val updates by lazy { updateChecker(this) }
    val speech by lazy { SpeechSettings(this) }
}
