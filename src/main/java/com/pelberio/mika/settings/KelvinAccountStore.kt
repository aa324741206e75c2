/*
 * Keeps one signed-in relay account (relay origin, username, token, renewal time) encrypted on
 * disk and publishes the UI-facing account state through a StateFlow. Construction restores a
 * saved session and can launch a background refresh. login posts credentials and persists the new
 * session. session() renews the token behind a mutex. refresh loads account credits and the model
 * catalog, retrying once after a forced renewal on 401. Shared fields change under the object
 * monitor, and a generation counter plus identity checks on current drop results that a later
 * login or sign-out has made stale.
 */
package com.pelberio.mika.settings

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class KelvinAccountStore(
    private val directory: File,
    private val cipher: KeyCipher,
    internal val api: KelvinAccountApi = KelvinAccountApi(),
    private val now: () -> Long = System::currentTimeMillis,
    autoRefresh: Boolean = true,
) {
    /**
     * Holds the Base64 text of the cipher output for a JSON session document; persist writes it
     * and signOut clears it.
     */
    private val file = File(directory, "kelvin-account.enc")
    /**
     * With a SupervisorJob, a failed background refresh does not cancel the scope for later
     * launches.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(KelvinAccountState())
    val state: StateFlow<KelvinAccountState> = _state.asStateFlow()

    /**
     * Read without the monitor inside session(), so writes must be visible at once; every write
     * happens while holding the monitor.
     */
    @Volatile
    private var current: KelvinSession? = null

    /** Serializes token renewal. */
    private val renewal = Mutex()
    /**
     * Only login and signOut increment this. refresh captures it but does not bump it, so a
     * refresh started before either of them discards its own results.
     */
    private var generation = 0L

    init {
        if (file.exists()) {
            try {
                // Any failure in this chain, including a bad decrypt, a non-object JSON or a
                // missing field, lands in the catch below and leaves current null.
                val decoded = cipher.decrypt(Base64.getDecoder().decode(file.readText()))
                (Json.parseToJsonElement(decoded.toString(Charsets.UTF_8)) as JsonObject).let { saved ->
                    val relay = KelvinWire.origin(
                        KelvinWire.string(saved, "relayUrl") ?: error("origin")
                    )
                    val username = KelvinWire.string(saved, "username") ?: error("username")
                    // A blank saved token counts as missing, so the whole restore fails.
                    val token = KelvinWire.string(saved, "token")?.takeIf(String::isNotBlank)
                        ?: error("token")
                    // A missing renewedAt becomes 0, which makes the session due for renewal on
                    // the first session() call.
                    current = KelvinSession(
                        relay, username, token,
                        saved["renewedAt"]?.jsonPrimitive?.longOrNull ?: 0L
                    )
                    // The restored session is exposed right away.
                    _state.value = KelvinAccountState(
                        connected = true, relayUrl = relay, username = username,
                        revision = 1,
                    )
                }
            } catch (_: Exception) {
                _state.value = KelvinAccountState(error = "本机登录凭据无法解密，请重新登录")
            }
        }
        // runCatching stops the exception from escaping the launch; refresh has already recorded
        // it through noteError.
        if (autoRefresh && current != null) scope.launch { runCatching { refresh() } }
    }

    suspend fun loadLoginConfig(relay: String): KelvinLoginConfig {
        val relayOrigin = KelvinWire.origin(relay)
        // Any non-cancellation failure falls back to a default config with no consent version, so
        // login can still proceed; cancellation is rethrown so the caller's coroutine still stops.
        val config = try {
            KelvinWire.loginConfig(api.request(relayOrigin, "/auth/login/config"))
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            KelvinLoginConfig()
        }
        // The state is only touched while signed out, so a connected account keeps its relay and
        // config.
        synchronized(this) {
            if (current == null) {
                _state.value = _state.value.copy(relayUrl = relayOrigin, loginConfig = config)
            }
        }
        return config
    }

    suspend fun login(relay: String, username: String, password: String, consent: Boolean) {
        require(consent) { "请先阅读并同意用户协议与隐私政策" }
        require(username.isNotBlank() && password.isNotEmpty()) { "请输入账号和密码" }
        val relayOrigin = KelvinWire.origin(relay)
        // One counter orders every login-affecting transition. A slower old
        // login must never overwrite a newer one or a sign-out.
        val startGeneration = synchronized(this) {
            generation += 1
            _state.value = _state.value.copy(loading = true, error = null)
            generation
        }
        try {
            val loginConfig = loadLoginConfig(relayOrigin)
            val body = buildJsonObject {
                put("username", username.trim()); put("password", password)
                // Consent fields are sent only when the relay's config supplies a version.
                loginConfig.consentVersion?.let {
                    put("consentVersion", it); put("surface", "kk-login")
                }
            }
            val response = api.request(relayOrigin, "/login", body = body)
            val token = KelvinWire.string(response, "token")?.takeIf(String::isNotBlank)
                ?: throw IOException("登录响应缺少凭据")
            val newSession = KelvinSession(
                relayOrigin, KelvinWire.string(response, "username") ?: username.trim(), token, now(),
            )
            synchronized(this) {
                // The generation check and the commit share one locked block, so a signOut or
                // newer login cannot slip in between them.
                if (startGeneration != generation) throw CancellationException("Login superseded")
                persist(newSession); current = newSession
                // loading stays true because refresh runs next; the finally block clears it.
                _state.value = KelvinAccountState(
                    connected = true, relayUrl = relayOrigin, username = newSession.username,
                    loading = true, revision = _state.value.revision + 1,
                    loginConfig = loginConfig,
                )
            }
            // A refresh failure reaches the catch below and is rethrown to the caller even though
            // the session is already saved.
            refresh()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            synchronized(this) {
                if (startGeneration != generation) throw CancellationException("Login superseded")
                noteError(error)
            }
            throw error
        } finally {
            // A newer login or signOut owns the loading flag, so it is cleared only when the
            // generation is unchanged.
            synchronized(this) {
                if (startGeneration == generation) _state.value = _state.value.copy(loading = false)
            }
        }
    }

    /** Returns the current session, renewing its token when due or when forced. */
    suspend fun session(forceRefresh: Boolean = false): KelvinSession? = renewal.withLock {
        val existing = current ?: return@withLock null
        // RENEW_AFTER_MS is 86,400,000: a token renewed at time t is returned as is at t+23h, but
        // at t+25h it triggers a refresh request.
        if (!forceRefresh && now() - existing.renewedAt < RENEW_AFTER_MS) {
            return@withLock existing
        }
        try {
            val response = api.request(
                existing.relayUrl, "/token/refresh", existing.token, buildJsonObject { }
            )
            val rotated = KelvinWire.string(response, "token")?.takeIf(String::isNotBlank)
                ?: throw IOException("续期响应缺少凭据")
            synchronized(this) {
                // Logout and re-authentication are user-intent boundaries. A
                // delayed response from the previous session must never win.
                if (current !== existing) return@withLock current
                // The rotated token gets a fresh renewedAt, restarting the 24-hour window.
                val renewed = KelvinSession(existing.relayUrl, existing.username, rotated, now())
                persist(renewed); current = renewed
                _state.value = _state.value.copy(
                    error = null, revision = _state.value.revision + 1,
                )
                renewed
            }
        } catch (error: Exception) {
            // CancellationException is a subtype of Exception, so it is rethrown here before any
            // error handling.
            if (error is CancellationException) throw error
            synchronized(this) {
                if (current === existing) {
                    // A 401 means the relay rejected the token: signOut (reentrant on the same
                    // monitor) clears the file and bumps generation, then noteError writes the
                    // message onto the new signed-out state.
                    if (error is KelvinApiException && error.status == 401) signOut()
                    noteError(error)
                }
            }
            throw error
        }
    }

    suspend fun refresh() {
        val startGeneration = synchronized(this) {
            // With no session there is nothing to load, and loading is never set.
            if (current == null) return
            _state.value = _state.value.copy(loading = true, error = null)
            generation
        }
        try {
            var active = session() ?: return
            // Both requests run concurrently inside coroutineScope; if either fails, the other is
            // cancelled and the error is rethrown from fetch.
            suspend fun fetch(): Pair<JsonObject, JsonObject> = coroutineScope {
                val account = async { api.request(active.relayUrl, "/account/me", active.token) }
                val models = async { api.request(active.relayUrl, "/v1/models", active.token) }
                account.await() to models.await()
            }
            val responses = try {
                fetch()
            } catch (error: KelvinApiException) {
                if (error.status != 401) throw error
                active = session(forceRefresh = true) ?: throw error
                fetch()
            }
            synchronized(this) {
                // Results are dropped if a login or signOut happened since the start, or if the
                // session was replaced.
                if (startGeneration != generation || current !== active) return
                val account = responses.first; val models = responses.second
                // credits becomes null when the field is missing or not numeric.
                _state.value = _state.value.copy(
                    credits = account["credits"]?.jsonPrimitive?.doubleOrNull,
                    catalog = KelvinWire.catalog(models, active.relayUrl), error = null,
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // After a login or signOut, a stale failure must not overwrite the newer state's
            // error.
            synchronized(this) { if (startGeneration == generation) noteError(error) }
            throw error
        } finally {
            synchronized(this) {
                if (startGeneration == generation) _state.value = _state.value.copy(loading = false)
            }
        }
    }

    @Synchronized
    fun signOut() {
        // If deletion fails, the file is overwritten with empty content so the token no longer
        // remains on disk.
        if (file.exists() && !file.delete()) writeAtomically(file, "")
        generation += 1
        // The relay origin carries over into the signed-out state, falling back to the one already
        // in state.
        val relay = current?.relayUrl ?: _state.value.relayUrl
        current = null
        _state.value = KelvinAccountState(
            relayUrl = relay, revision = _state.value.revision + 1,
        )
    }

    /**
     * Records transport/auth failures coming from an already captured session.
     * A detached predecessor cannot write its error over a current account.
     */
    @Synchronized
    internal fun noteError(error: Exception, expectedSession: KelvinSession? = null) {
        // With no expectedSession, the error is always recorded.
        if (expectedSession != null && current !== expectedSession) return
        _state.value = _state.value.copy(
            loading = false,
            error = error.message ?: "KelvinAI 连接失败",
        )
    }

    private fun persist(session: KelvinSession) {
        // persist may run before the settings directory exists.
        directory.mkdirs()
        val document = buildJsonObject {
            put("relayUrl", session.relayUrl); put("username", session.username)
            put("token", session.token); put("renewedAt", session.renewedAt)
        }
        val encrypted = cipher.encrypt(document.toString().toByteArray(Charsets.UTF_8))
        writeAtomically(file, Base64.getEncoder().encodeToString(encrypted))
    }

    private fun writeAtomically(target: File, text: String) {
        // The temporary file sits beside the target in the same directory, keeping both on one
        // file system as ATOMIC_MOVE requires.
        val partial = File(target.parentFile, "${target.name}.tmp")
        try {
            // Force file contents to disk before replacing the old file.
            FileOutputStream(partial).use {
                it.write(text.toByteArray())
                it.fd.sync()
            }
            // The atomic replace leaves readers with either the old or the new complete file,
            // never a mix.
            Files.move(
                partial.toPath(), target.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // Remove every partial even when the write throws before move().
            partial.delete()
        }
    }

    companion object {
        /**
         * 24 hours in milliseconds: 24 × 60 × 60 × 1,000 = 86,400,000.
         */
        private const val RENEW_AFTER_MS = 24 * 60 * 60 * 1_000L

        @Volatile
        private var instance: KelvinAccountStore? = null

        /**
         * Double-checked locking on the volatile field creates one store per process, built from
         * the application context.
         */
        fun of(context: Context): KelvinAccountStore = instance ?: synchronized(this) {
            instance ?: KelvinAccountStore(
                File(context.applicationContext.filesDir, "settings"),
                KeystoreKeyCipher("kk-kelvin-account-v1"),
            ).also { instance = it }
        }
    }
}
