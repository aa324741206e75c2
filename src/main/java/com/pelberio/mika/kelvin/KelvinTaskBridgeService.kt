/*
 * Keeps a foreground service holding one WebSocket to the signed-in account's relay, where it
 * registers this phone as an agent and answers task requests through KelvinTaskProtocol. A watch
 * on account state and an hourly timer both call reconcile. Reconcile compares the current owner
 * key with the stored one, cancels the tasks of any previous owner, and opens or keeps the socket
 * for the current session. Socket callbacks move onto a single-thread coroutine scope and first
 * check that their socket and owner are still current. Plain failures reconnect with capped
 * exponential backoff, while auth or revocation errors block the bridge until the account revision
 * changes.
 */
package com.pelberio.mika.kelvin

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.core.kelvin.KelvinTaskProtocol
import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.core.remote.RemoteTaskService
import com.pelberio.mika.settings.KelvinAccountState
import com.pelberio.mika.settings.KelvinAccountStore
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.task.TaskService

import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Runs the phone-side Kelvin task bridge while Kira is signed in. */
class KelvinTaskBridgeService : Service() {
    /**
     * One worker thread backs the scope, so reconcile, reconnect and callback coroutines never
     * write the connection fields concurrently with each other.
     */
    private val worker = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the watch, the hourly timer
     * or other launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + worker)
    private val app: MikaApp get() = application as MikaApp
    private val account by lazy { KelvinAccountStore.of(this) }
    private val preferences by lazy { getSharedPreferences("kelvin-phone-bridge", Context.MODE_PRIVATE) }
    private val ledger by lazy { KelvinTaskLedgerDb(this) }
    private val protocol by lazy {
        KelvinTaskProtocol(RemoteTaskService(app.remoteTasks), ledger, app.kelvinTaskMirror)
    }
    private val http by lazy {
        NetProxy.shared.client(OkHttpClient.Builder().pingInterval(25, TimeUnit.SECONDS))
    }
    private val device by lazy {
        // The device id is made once and stored with commit(). If the write fails, check throws,
        // so an id that could not be saved is never returned.
        preferences.getString("device", null) ?: ("kk-native-" + UUID.randomUUID()).also {
            check(preferences.edit().putString("device", it).commit())
        }
    }
    private var watch: Job? = null
    private var socket: WebSocket? = null
    private var token: String? = null
    private var owner: String? = null
    /**
     * Counts reconnect attempts since the last accepted registration and sets the backoff delay in
     * reconnect.
     */
    private var failures = 0
    private var retry: Job? = null
    /**
     * Timer that forces a reconnect if the relay has not confirmed registration within 20 seconds
     * of opening the socket.
     */
    private var handshake: Job? = null
    private var registered = false
    /**
     * Account revision at which the bridge was blocked. While the current revision equals it,
     * reconcile and reconnect return early.
     */
    private var blockedRevision: Long? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        TaskService.ensureChannels(this)
        try {
            val notification = Notification.Builder(this, TaskService.CHANNEL_PROGRESS)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Kira 手机助手")
                .setContentText("保持电脑与本机任务的连接")
                .setContentIntent(TaskService.openApp(this))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
            // From Android 14 on, the foreground service type is passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
            } else {
                startForeground(NOTIFICATION_ID, notification.build())
            }
        } catch (error: RuntimeException) {
            // If the platform refuses the foreground start, the service stops and asks not to be
            // restarted.
            stopSelf()
            return START_NOT_STICKY
        }
        // The first start installs the watchers. Later starts clear any block and reconcile at
        // once, which is how a blocked bridge gets retried.
        if (watch == null) {
            // Initialize the provider store early.
            app.providers
            watch = scope.launch {
                // Only changes to sign-in, owner key or revision reach reconcile;
                // distinctUntilChanged filters out other state updates.
                account.state.map { Triple(it.signedIn, ownerOf(it), it.revision) }
                    .distinctUntilChanged()
                    .collect { reconcileSafely() }
            }
            scope.launch {
                // Reconcile the connection once an hour.
                while (isActive) {
                    delay(60 * 60_000L)
                    reconcileSafely()
                }
            }
        } else scope.launch {
            blockedRevision = null
            reconcileSafely()
        }
        return START_STICKY
    }

    /**
     * Any non-cancellation failure ends in block with a storage message. This includes a failed
     * check() on a preference commit.
     */
    private suspend fun reconcileSafely() {
        try {
            reconcile()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            block("无法保存手机任务连接状态，请检查手机存储后重新打开应用")
        }
    }

    private suspend fun reconcile() {
        val state = account.state.value
        val currentOwner = ownerOf(state)
        // Falls back to the stored owner after a process restart, so an account that changed while
        // the service was gone still has its tasks cancelled.
        val persistedOwner = owner ?: preferences.getString("owner", null)
        if (persistedOwner != currentOwner) {
            disconnect()
            if (persistedOwner != null) protocol.cancelOwner(persistedOwner)
            // The new owner is saved before connecting; a failed commit throws into
            // reconcileSafely.
            check(preferences.edit().putString("owner", currentOwner).commit())
            blockedRevision = null
        }
        owner = currentOwner
        // With no signed-in owner, the service tears itself down.
        if (currentOwner == null) {
            disconnect()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        // Stays idle after a block until the revision moves on.
        if (blockedRevision == state.revision) return
        try {
            val session = account.session() ?: return
            // Skip if the owner changed while the session was loading.
            if (ownerOf(account.state.value) != currentOwner) return
            // Only connect when the session belongs to the current owner.
            if (currentOwner != session.relayUrl + "|" + session.username.trim().lowercase()) return
            // The same live socket with the same token means nothing to do. A new token replaces
            // the socket.
            if (socket != null && token == session.token) return
            disconnect()
            token = session.token
            val url = session.relayUrl.toHttpUrl().newBuilder()
                .addQueryParameter("token", session.token)
                .addQueryParameter("role", "controller")
                .addQueryParameter("device", device)
                .build()
            socket = http.newWebSocket(Request.Builder().url(url).build(), listener(currentOwner))
            // The socket's registered flag is set only by the relay's confirmation; without it,
            // the timer reconnects.
            handshake = scope.launch { delay(20_000); if (!registered) reconnect() }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) { reconnect() }
    }

    private fun listener(expectedOwner: String) = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Oversized frames are dropped on the OkHttp thread before any parsing.
            if (text.length > 128_000) return
            scope.launch {
            // Messages from a replaced socket or a former owner are ignored.
            if (!current(webSocket, expectedOwner)) return@launch
            val input = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
                ?: return@launch
            val response = when (string(input, "t")) {
                "phone.agent.request" -> {
                    // Requests that arrive before registration get no reply.
                    if (!registered) null else when (string(input, "method")) {
                        // Conversation creation runs on the main thread.
                        "new_conversation" -> withContext(Dispatchers.Main.immediate) {
                            handleRequest(webSocket, expectedOwner, input)
                        }
                        else -> handleRequest(webSocket, expectedOwner, input)
                    }
                }
                "ready" -> { webSocket.send(buildJsonObject {
                        put("t", "phone.agent.register"); put("protocol", 1)
                        put("name", ("Kira 手机助手 · " + Build.MODEL).take(80)); put("appVersion", "3.3.0")
                    }.toString()); null }
                "phone.agent.registered" -> {
                    // Accept registration only for this device and protocol 1.
                    if (string(input, "deviceId") == device && (input["protocol"] as? JsonPrimitive)?.intOrNull == 1) {
                        registered = true
                        failures = 0
                        handshake?.cancel()
                        handshake = null
                    }
                    null
                }
                "error" -> { if (string(input, "code") == "auth") block("账号连接已失效，请重新登录"); null }
                "denied" -> { block("这台手机的连接已被撤销，请在账号设备设置中重新授权"); null }
                else -> null
            }
            // The owner can change while a request is handled, so currency is checked again before
            // replying.
            if (response != null && current(webSocket, expectedOwner)) webSocket.send(response.toString())
            }
        }
        // Answers the peer's close with the same code.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        // A normal close of the current socket is treated like a failure and retried with backoff.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { scope.launch { if (current(webSocket, expectedOwner)) reconnect() } }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // A 401 or 403 on the upgrade response blocks instead of retrying. This is read on the
            // callback thread before moving to the scope.
            val rejected = response?.code == 401 || response?.code == 403
            scope.launch {
                if (!current(webSocket, expectedOwner)) return@launch
                if (rejected) block("账号连接已失效或被拒绝，请重新登录") else reconnect()
            }
        }
    }

    private fun handleRequest(
        webSocket: WebSocket,
        expectedOwner: String,
        input: JsonObject,
    ): JsonObject? = synchronized(app.conversations) {
        synchronized(account) {
            if (!current(webSocket, expectedOwner)) return@synchronized null
            protocol.handle(expectedOwner, device, input, modelsReady())
        }
    }

    /**
     * Identity comparison. Because disconnect clears socket first, callbacks from an old socket
     * fail this check.
     */
    private fun current(webSocket: WebSocket, expectedOwner: String) =
        socket === webSocket && owner == expectedOwner &&
            ownerOf(account.state.value) == expectedOwner

    /** Whether the main model is a Kelvin-hosted model from the account catalog. */
    private fun modelsReady(): Boolean {
        val state = account.state.value
        if (!state.signedIn) return false
        // Require the signed-in Kelvin provider as the main model and the
        // selected model to be listed in the account catalog.
        val catalog = state.catalog ?: return false
        val providers = app.providers
        val selected = providers.configs.value.firstOrNull {
            it.id == providers.roles.value.main
        } ?: return false
        val provider = providers.provider(selected.providerId) ?: return false
        // The main model's provider must use the "kelvin-official" sign-in and have the id derived
        // from this account's relay and username.
        val kelvin = provider.signIn == "kelvin-official" && selected.providerId ==
            ProviderStore.kelvinProviderId(state.relayUrl, state.username)
        return kelvin && catalog.models.any { it.id == selected.model }
    }

    private fun block(message: String) {
        // Recording the revision makes reconnect and reconcile stop until the account changes or
        // the service is started again.
        blockedRevision = account.state.value.revision
        disconnect()
        // The message reaches the user through the account store's error state.
        account.noteError(IOException(message))
    }

    private fun reconnect() {
        disconnect()
        if (ownerOf(account.state.value) == null || blockedRevision == account.state.value.revision) return
        // The delay doubles per failure up to a 60-second cap: failures 0 gives 1000 ms, 3 gives
        // 8000 ms, 5 gives 32000 ms, and 6 or more gives 64000 ms, which is capped to 60000 ms.
        val delayMs = minOf(60_000L, 1_000L shl failures.coerceAtMost(6))
        failures += 1
        retry = scope.launch { delay(delayMs); retry = null; reconcileSafely() }
    }

    /**
     * Cancels pending timers and forgets the token and registration. The socket field is cleared
     * before cancel, so its later onFailure is ignored.
     */
    private fun disconnect() {
        retry?.cancel()
        retry = null
        handshake?.cancel()
        handshake = null
        val closing = socket
        socket = null
        token = null
        registered = false
        // Cancel the socket without a close handshake.
        closing?.cancel()
    }

    override fun onDestroy() {
        // Teardown runs on the worker thread, where the connection fields are otherwise changed.
        scope.launch {
            disconnect()
            ledger.close()
            scope.cancel()
            worker.close()
        }
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 30_003

        /**
         * The owner key joins the relay URL and the trimmed, lower-cased username, so relay R with
         * user " Ann " gives "R|ann". It is null when signed out.
         */
        private fun ownerOf(state: KelvinAccountState) =
            if (!state.signedIn) null else "${state.relayUrl}|${state.username.trim().lowercase()}"

        /**
         * Returns only JSON string primitives. Numbers, null and missing keys give null.
         */
        private fun string(value: JsonObject, key: String) =
            (value[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        /**
         * Starts the service when the account is signed in; a refused start
         * is only logged.
         */
        fun startIfSignedIn(context: Context) {
            // Signed-out accounts never start the service.
            if (!KelvinAccountStore.of(context).state.value.signedIn) return
            try {
                context.startForegroundService(
                    Intent(context, KelvinTaskBridgeService::class.java),
                )
            } catch (error: RuntimeException) {
                Log.w(
                    "KelvinTaskBridge",
                    "Open the app to start the phone task connection",
                )
            }
        }
    }
}
