package com.pelberio.mika.cap.phone.setup

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import com.pelberio.mika.R
import com.pelberio.mika.core.adb.AdbConnectPort
import com.pelberio.mika.core.adb.AdbConnectionException
import com.pelberio.mika.core.shell.PairingState
import com.pelberio.mika.settings.SystemStatusMonitor
import com.pelberio.mika.task.TaskService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Pairs with wireless debugging and brings the shell helper up: the user types the code and
 * pairing port shown by Android's "Pair device with pairing code" dialog, or replies with the
 * code to the pairing notification, since that dialog closes when the user switches apps.
 */
class PairingCoordinator internal constructor(
    private val app: Context,
    private val shell: ShellManager,
    /** Pairing work runs here, so it outlives the setup screen's composition. */
    val scope: CoroutineScope,
) {
    /** Where pairing stands, with the failure in the user's words. */
    data class Progress(val state: PairingState = PairingState.Idle, val message: String? = null)

    private val _progress = MutableStateFlow(Progress())

    /** The pairing progress the setup checklist shows. */
    val progress: StateFlow<Progress> = _progress.asStateFlow()

    private val _repairing = MutableStateFlow(false)

    /** True while a repair reconnects the helper. */
    val repairing: StateFlow<Boolean> = _repairing.asStateFlow()

    private var job: Job? = null
    @Volatile private var lastPort: Int? = null

    init {
        // The notification follows the progress until it is connected or the setup ends.
        scope.launch { _progress.collect(::post) }
    }

    /**
     * The user reached the pairing step: wait for a code, and post the notification that takes it
     * (again, in case it was dismissed). A failure is cleared, so a new code can be tried.
     */
    fun begin() {
        val state = _progress.value.state
        if (state == PairingState.Idle || state == PairingState.Failed) _progress.value = Progress(PairingState.Waiting)
        post(_progress.value)
    }

    /** The user left the setup: stop waiting and drop a failure. A finished pairing stays. */
    fun end() {
        job?.cancel()
        if (_progress.value.state != PairingState.Connected) _progress.value = Progress()
    }

    /**
     * Pairs with [code] on [port] (the pairing port; null or 0 looks it up over mDNS), then
     * connects and starts the helper. A blank code is ignored.
     */
    fun submit(code: String, port: Int?) {
        val digits = code.trim()
        if (digits.isEmpty()) return
        job?.cancel()
        job = scope.launch {
            _progress.value = Progress(PairingState.Pairing)
            try {
                // A retry from the failure screen sends no port: look it up, else reuse the last one typed.
                val pairingPort = port?.takeIf { it in 1..65535 }?.also { lastPort = it }
                    ?: runCatching { shell.connectFinder().findPorts(PAIRING_SERVICE, 3000L).firstOrNull() }.getOrNull()
                    ?: lastPort
                if (pairingPort == null) {
                    _progress.value = Progress(PairingState.Failed, app.getString(R.string.pair_port_missing))
                    return@launch
                }
                shell.wire.pair(AdbConnectPort.LOCALHOST, pairingPort, digits)
                shell.markPaired()
                _progress.value = Progress(PairingState.Connecting)
                shell.connect()
                _progress.value = Progress(PairingState.Connected)
            } catch (e: AdbConnectionException) {
                if (e.reason == AdbConnectionException.Reason.PAIRING_FAILED) shell.fail(e)
                _progress.value = Progress(PairingState.Failed, message(e))
            }
        }
    }

    /** Repair: drop the helper and connect again once with the key paired before. */
    fun startRepair() {
        job?.cancel()
        _repairing.value = true
        shell.disconnect()
        job = scope.launch {
            try {
                shell.connect()
                _progress.value = Progress(PairingState.Connected)
            } catch (e: AdbConnectionException) {
                _progress.value = Progress(PairingState.Failed, message(e))
            } finally {
                _repairing.value = false
            }
        }
    }

    /** Stops a running repair or pairing. */
    fun cancelRepair() {
        job?.cancel()
        _repairing.value = false
        if (_progress.value.state != PairingState.Connected) _progress.value = Progress()
    }

    /**
     * Shows [progress] in the pairing notification: a reply field for the code while waiting or
     * after a failure, then pairing and paired; none once connected or when nothing is going on.
     */
    private fun post(progress: Progress) {
        val manager = app.getSystemService(NotificationManager::class.java) ?: return
        if (progress.state == PairingState.Idle || progress.state == PairingState.Connected) return manager.cancel(NOTIFICATION_ID)
        TaskService.ensureChannels(app)
        val builder = Notification.Builder(app, SystemStatusMonitor.PAIRING_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(app.getString(R.string.pair_notify_title))
            .setContentText(
                when (progress.state) {
                    PairingState.Pairing -> app.getString(R.string.pair_notify_pairing)
                    PairingState.Connecting -> app.getString(R.string.pair_notify_paired)
                    PairingState.Failed -> progress.message
                    else -> app.getString(R.string.pair_notify_waiting)
                },
            )
            .setOnlyAlertOnce(true)
        if (progress.state == PairingState.Waiting || progress.state == PairingState.Failed) {
            val input = RemoteInput.Builder(PairingCodeReceiver.KEY_CODE).setLabel(app.getString(R.string.pair_code_hint)).build()
            val reply = PendingIntent.getBroadcast(
                app, 0, Intent(app, PairingCodeReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            builder.addAction(Notification.Action.Builder(null, app.getString(R.string.pair_notify_reply), reply).addRemoteInput(input).build())
        }
        manager.notify(NOTIFICATION_ID, builder.build())
    }

    private fun message(e: AdbConnectionException): String = app.getString(
        when (e.reason) {
            AdbConnectionException.Reason.PAIRING_FAILED -> R.string.pair_wrong_code
            AdbConnectionException.Reason.UNAUTHORIZED, AdbConnectionException.Reason.TLS_FAILED -> R.string.pair_unauthorized
            AdbConnectionException.Reason.CONNECT_FAILED -> R.string.pair_connect_failed
        },
    )

    private companion object {
        const val PAIRING_SERVICE = "_adb-tls-pairing._tcp"
        const val NOTIFICATION_ID = 0x3a5d
    }
}
