package com.pelberio.mika.settings

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.core.shell.BuiltinShellFailure
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.task.TaskService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Keeps [status] in step with the phone's real state: SDK level, notification permission and
 * channels, the accessibility service and the built-in shell. The host calls [refresh] whenever
 * the app comes to the front, since most fixes happen in system settings.
 */
class SystemStatusMonitor(
    context: Context,
    /** The built-in shell's state, followed as it changes. */
    private val shell: StateFlow<BuiltinShellStatus>,
) {
    private val context = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

    // The system-read part, refreshed on demand; the shell part follows its own flow. Unconfined,
    // so a refresh is in [status] by the time it returns.
    private val base = MutableStateFlow(read())

    /** The latest snapshot. */
    val status: StateFlow<SystemStatus> =
        combine(base, shell) { b, sh -> b.copy(builtinShell = sh) }
            .stateIn(scope, SharingStarted.Eagerly, base.value.copy(builtinShell = shell.value))

    /** True while the built-in shell failed at pairing, so the pairing may need a repair. */
    val lowLevelBlocked: StateFlow<Boolean> =
        shell.map { (it as? BuiltinShellStatus.Failed)?.reason == BuiltinShellFailure.PairingFailed }
            .stateIn(scope, SharingStarted.Eagerly, false)

    /** Reads the phone's state again and publishes it. */
    fun refresh() {
        base.value = read()
    }

    private fun read(): SystemStatus {
        val nm = context.getSystemService(NotificationManager::class.java)
        val allowed = nm?.areNotificationsEnabled() ?: false
        // A channel not yet created counts as on: it is created with its intended importance.
        // Lowered means turned below [needed], what the channel must have to do its job.
        fun lowered(id: String, needed: Int): Boolean {
            val ch = nm?.getNotificationChannel(id) ?: return false
            return ch.importance < needed
        }
        return SystemStatus(
            sdkInt = Build.VERSION.SDK_INT,
            builtinShell = shell.value,
            accessibility = accessibility(),
            notificationsAllowed = allowed,
            // Questions must pop up; results only need to arrive.
            attentionLowered = lowered(ATTENTION_CHANNEL, NotificationManager.IMPORTANCE_HIGH),
            resultLowered = lowered(RESULT_CHANNEL, NotificationManager.IMPORTANCE_MIN),
            pairingLowered = lowered(PAIRING_CHANNEL, NotificationManager.IMPORTANCE_HIGH),
        )
    }

    private fun accessibility(): AccessibilityState {
        val pkg = context.packageName
        val enabled = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ).orEmpty().split(':').any { it.substringBefore('/') == pkg }
        if (!enabled) return AccessibilityState.Off
        // Enabled in settings; it is running only if the system lists it as an active service.
        val am = context.getSystemService(AccessibilityManager::class.java)
        val running = am?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .orEmpty().any { it.resolveInfo?.serviceInfo?.packageName == pkg }
        return if (running) AccessibilityState.On else AccessibilityState.Stuck
    }

    companion object {
        /** Notification channel for confirmations and takeovers. */
        const val ATTENTION_CHANNEL = TaskService.CHANNEL_CONFIRM

        /** Notification channel for task progress and results. */
        const val RESULT_CHANNEL = TaskService.CHANNEL_PROGRESS

        /** Notification channel for the wireless-debugging pairing code. */
        const val PAIRING_CHANNEL = "pairing"

        @Volatile private var instance: SystemStatusMonitor? = null

        /** The process-wide monitor. */
        fun shared(context: Context): SystemStatusMonitor =
            instance ?: synchronized(this) {
                instance ?: SystemStatusMonitor(context, PhoneServices.of(context).builtinShell).also { instance = it }
            }
    }
}
