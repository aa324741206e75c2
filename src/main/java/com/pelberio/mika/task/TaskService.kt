package com.pelberio.mika.task

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.uistate.UiContext
import com.pelberio.mika.core.uistate.UiSession
import com.pelberio.mika.core.uistate.readScreen
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.SystemStatusMonitor
import com.pelberio.mika.ui.MainActivity
import java.util.UUID

/**
 * Keeps the process in the foreground while task runs work, and takes the yes/no buttons of a
 * confirmation notification. The runs themselves live in `app.taskState`; the companion starts,
 * cancels and answers them.
 */
class TaskService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as MikaApp
        if (intent?.action == ACTION_ANSWER) {
            val run = app.taskState.find(intent.getStringExtra(EXTRA_KEY).orEmpty())
            run?.answer(if (intent.getBooleanExtra(EXTRA_YES, false)) tr(R.string.engine_yes) else tr(R.string.engine_no), {}, intent.getStringExtra(EXTRA_ASK))
        }
        val live = app.taskState.runs.value.filter { it.state.value !is TaskState.Terminal }
        if (live.isEmpty()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        ensureChannels(this)
        val notification = Notification.Builder(this, CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(tr(R.string.engine_working_title))
            .setContentText(live.last().goal)
            .setContentIntent(openApp(this))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        try {
            startForeground(NOTIFICATION_ID, notification)
        } catch (e: RuntimeException) {
            // Refused by the platform (started from the background): the runs go on without it.
            Log.w(TAG, "could not start in the foreground", e)
        }
        return START_NOT_STICKY
    }

    companion object {
        private const val TAG = "MikaTask"
        const val CHANNEL_PROGRESS = "task_progress"
        const val CHANNEL_CONFIRM = "task_confirm"
        private const val NOTIFICATION_ID = 0x3a5c
        private const val ACTION_ANSWER = "com.pelberio.mika.task.ANSWER"
        private const val EXTRA_KEY = "key"
        private const val EXTRA_ASK = "ask"
        private const val EXTRA_YES = "yes"

        /** Starts a chat run toward [goal] in [conversationId]. */
        fun start(context: Context, goal: String, conversationId: String): TaskRun =
            launch(context, goal, conversationId, RunOrigin.Chat, Attendance.Present, null)

        /**
         * Starts the remote run [id] toward [goal] in [conversation]. With a [selection] token the
         * run starts only while the chat still shows the conversation it was taken from.
         */
        fun startMcp(
            context: Context,
            goal: String,
            conversation: String,
            id: String,
            attendance: Attendance,
            selection: String?,
        ) {
            val app = context.applicationContext as MikaApp
            check(selection == null || app.conversations.selectionToken() == selection) {
                "The selected conversation changed on the phone"
            }
            app.remoteTasks.claimAndStart(id) {
                launch(context, goal, conversation, RunOrigin.Mcp, attendance, id)
            }
        }

        /** Cancels the remote run [id]. */
        fun cancelMcp(context: Context, id: String) {
            val app = context.applicationContext as MikaApp
            app.taskState.runs.value.lastOrNull { it.mcpExternalId == id }?.let { app.taskState.cancel(it.key) }
        }

        /** Cancels the run [key]. */
        fun cancel(context: Context, key: String) {
            (context.applicationContext as MikaApp).taskState.cancel(key)
        }

        /** Creates the notification channels the runs, the Kelvin bridge and phone pairing post on. */
        fun ensureChannels(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_PROGRESS, tr(R.string.engine_channel_progress), NotificationManager.IMPORTANCE_LOW),
            )
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_CONFIRM, tr(R.string.engine_channel_confirm), NotificationManager.IMPORTANCE_HIGH),
            )
            manager.createNotificationChannel(
                NotificationChannel(SystemStatusMonitor.PAIRING_CHANNEL, tr(R.string.stg_notif_pairing), NotificationManager.IMPORTANCE_HIGH),
            )
        }

        /** Opens the app where it was, or at [conversation] when one is given. */
        fun openApp(context: Context, conversation: String? = null): PendingIntent {
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(Intent.ACTION_MAIN).setPackage(context.packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            conversation?.let { intent.putExtra(MainActivity.EXTRA_CONVERSATION, it) }
            return PendingIntent.getActivity(
                context, conversation.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

        /** The yes or no button of a confirmation of run [key]. */
        internal fun answerIntent(context: Context, key: String, askId: String?, yes: Boolean): PendingIntent {
            val intent = Intent(context, TaskService::class.java).setAction(ACTION_ANSWER)
                .putExtra(EXTRA_KEY, key).putExtra(EXTRA_ASK, askId).putExtra(EXTRA_YES, yes)
            return PendingIntent.getService(
                context, (key + yes).hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

        /** The app's dependencies of a run. */
        fun deps(context: Context): RunDeps {
            val app = context.applicationContext as MikaApp
            val memory = MemoryRuntime.of(app)
            return RunDeps(
                model = { app.providers.modelFor(ModelRole.Main) },
                untested = { app.providers.configFor(ModelRole.Main)?.let { app.providers.provider(it.providerId) } },
                memory = memory::block,
                tools = { knownTools() + app.mcpServers.agentTools() },
                memoryTexts = memory::textsOf,
                config = { ToolConfig(skills = memory.skills) },
                // The screen is read through the phone's shell helper, when one is attached.
                ui = { UiContext(UiSession { PhoneServices.of(app).hub.shell.value?.let { shell -> readScreen(shell::exec) } }) },
                store = RunStore(app),
                confirmShown = { run, request -> ConfirmationNotifier.show(app, run, request) },
                maxSteps = FeatureFlags.get(app).taskStepLimit(),
                // Each earlier goal that got an answer, as the conversation store keeps them.
                history = { conversation, key ->
                    app.conversations.turns(conversation).filter { it.key != key && it.status == ConversationStore.STATUS_DONE }
                        .flatMap { listOf(Message.user(it.userText), Message.assistant(it.outcome)) }
                },
            )
        }

        private fun launch(
            context: Context,
            goal: String,
            conversation: String,
            origin: RunOrigin,
            attendance: Attendance,
            mcpId: String?,
        ): TaskRun {
            val app = context.applicationContext as MikaApp
            // The chat records every run in its conversation, remote ones too, so it must exist.
            app.chat
            val run = TaskRun(UUID.randomUUID().toString(), goal, conversation, origin, attendance, mcpId, deps(app))
            if (mcpId != null) {
                run.kelvinOwner = app.kelvinTaskMirror.ownerOfRemote(mcpId)
                app.kelvinTaskMirror.registered(run)
                app.remoteTasks.attach(mcpId, run.events)
            }
            app.taskState.launch(run, parallelLimit(app)) { ended, end ->
                if (mcpId != null) {
                    app.kelvinTaskMirror.ended(ended)
                    app.remoteTasks.ended(mcpId, end, ended.steers.value)
                }
                refresh(app)
            }
            refresh(app)
            return run
        }

        /** One run at a time, or with parallel tasks on, as many as asked and the phone allows. */
        private fun parallelLimit(context: Context): ParallelLimit {
            val flags = FeatureFlags.get(context)
            if (!flags.speedFlags().parallelTasks) return ParallelLimit(1)
            val lowRam = context.getSystemService(ActivityManager::class.java)?.isLowRamDevice == true
            return ParallelCapability.detect(Build.VERSION.SDK_INT, lowRam, flags.parallelMax(), false).let { ParallelLimit(it.max, it.reason) }
        }

        /** Starts or stops the foreground service to match the live runs. */
        private fun refresh(context: Context) {
            try {
                context.startService(Intent(context, TaskService::class.java))
            } catch (e: RuntimeException) {
                // Not allowed from the background: the runs work without the service.
                Log.w(TAG, "could not start the task service", e)
            }
        }
    }
}
