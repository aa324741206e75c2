/*
 * Posts or withdraws a per-run notification asking the user to approve a confirmation request, and
 * turns package names into app labels for it and for the chat. The notification id comes from the
 * run's key. A null request cancels that id. Otherwise the channels are ensured and a notification
 * is posted whose yes and no actions send the run key and its current ask id to TaskService.
 */
package com.pelberio.mika.confirm

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import com.pelberio.mika.R
import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.task.TaskService

/** The notification that asks the user to approve a purchase, with yes and no buttons. */
object ConfirmationNotifier {
    /** The name an app shows to the user for [packageName]; the package itself when not installed. */
    fun appLabel(context: Context, packageName: String): String = try {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    } catch (_: PackageManager.NameNotFoundException) {
        // Only a package that cannot be found falls back to its raw name; any other exception
        // propagates.
        packageName
    }

    /** Shows [request] of [run] (null withdraws its notification). */
    fun show(context: Context, run: TaskRun, request: ConfirmationRequest?) {
        // Without the notification service, nothing is shown or withdrawn.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val id = notificationId(run)
        if (request == null) {
            manager.cancel(id)
            return
        }
        TaskService.ensureChannels(context)
        // The same ask id, possibly null, goes into both the yes and the no intents.
        val askId = run.activeAsk?.askId
        val app = appLabel(context, request.app)
        val notification = Notification.Builder(context, TaskService.CHANNEL_CONFIRM)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(tr(R.string.engine_confirm_title, app))
            .setContentText(TaskRun.confirmationText(request))
            .setStyle(Notification.BigTextStyle().bigText(TaskRun.confirmationText(request)))
            .setContentIntent(TaskService.openApp(context, run.conversationId))
            .setAutoCancel(true)
            .addAction(Notification.Action.Builder(null, tr(R.string.engine_yes), TaskService.answerIntent(context, run.key, askId, true)).build())
            .addAction(Notification.Action.Builder(null, tr(R.string.engine_no), TaskService.answerIntent(context, run.key, askId, false)).build())
            .build()
        manager.notify(id, notification)
    }

    /**
     * Keeps the low 16 bits of the key's hash, so ids run from 0x40000000 to 0x4000FFFF. The same
     * run always gets the same id, so a later show with null cancels the notification it posted.
     */
    private fun notificationId(run: TaskRun) = CONFIRM_BASE + (run.key.hashCode() and 0xffff)

    private const val CONFIRM_BASE = 0x4000_0000
}
