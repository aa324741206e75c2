/*
 * Checks for a newer app release, caches the result in a file and exposes it as a StateFlow. The
 * public checks and load all run under one Mutex, and each first calls loadLocked once to restore
 * lastAttempt and latest from disk. check then fetches on the IO dispatcher, folds the result in
 * through withLatest, and persists it. The source is either the relay base returned by kelvinRelay
 * or the releaseApi endpoint. With neither configured, enabled is false and every entry point
 * returns without touching disk or network.
 */
package com.pelberio.mika.about

import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.settings.KelvinWire
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 关于页检查更新的流程：取最新 release → 按设备 abi 挑包 → 比当前版本新才算待升。
 */
class UpdateChecker(
    /** 状态缓存文件的完整路径。*/
    private val file: File,
    private val currentVersion: String,
    private val client: OkHttpClient = defaultClient(),
    private val releaseApi: String = "https://api.github.com/repos/example-owner/example-app/releases/latest",
    private val now: () -> Long = System::currentTimeMillis,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    /** 设备 abi 偏好，用于挑选对应的 APK。*/
    private val deviceAbis: List<String> = emptyList(),
    /**
     * KelvinRelay 渠道：非空即用它取版本清单，返回值是中继 base —— 先经 [KelvinWire.origin] 规整，
     * 且必须在固定的中继集合内，才拼清单 url。
     * null = GitHub releases/latest（[Releases.fromGitHub]）。
     */
    private val kelvinRelay: (() -> String)? = null,
) {
    /**
     * 有可用渠道才启用：配置了 KelvinRelay，或 releaseApi 非空。
     */
    private val enabled: Boolean = kelvinRelay != null || releaseApi.isNotBlank()

    /**
     * Only changed through update while the mutex is held, because loadLocked and check both run
     * inside withLock.
     */
    private val _state = MutableStateFlow(UpdateState(enabled = enabled))
    val state: StateFlow<UpdateState> = _state.asStateFlow()
    private val mutex = Mutex()

    /**
     * Plain vars, read and written only under the mutex. loaded is set before the file is read, so
     * a missing or corrupt file is not retried for this instance.
     */
    private var loaded = false
    private var lastAttempt: Long? = null

    /** 应用启动后台静默检查：由 autoCheck 的节流决定是否真的联网。
     *  enabled=false 时整段不跑。*/
    fun autoCheckInBackground() {
        if (!enabled) return
        scope.launch { autoCheck() }
    }

    /** 立即后台手动检查，不更新自动检查的时间。
     *  enabled=false 时整段不跑。*/
    fun checkInBackground() {
        if (!enabled) return
        scope.launch { check(manual = true) }
    }

    /** 载入磁盘缓存（待升展示在网络前就有）；内部加锁。
     *
     *  enabled=false 时不读盘。 */
    suspend fun load() = mutex.withLock { loadLocked() }

    /** 节流自动检查（锁内原子判定并登记时间）。返回是否真做了网络检查。enabled=false 永不做。*/
    suspend fun autoCheck(): Boolean {
        if (!enabled) return false
        val go = mutex.withLock {
            loadLocked()
            // Testing and recording lastAttempt in the same locked section means two concurrent
            // autoCheck calls cannot both pass.
            val due = UpdateSchedule.due(lastAttempt, now())
            if (due) lastAttempt = now()
            due
        }
        // Runs after the lock is released, because check takes it again and kotlinx Mutex is not
        // reentrant.
        if (go) check(manual = false)
        return go
    }

    /** 手动 / 自动检查。整个过程持锁，网络请求切到 IO；手动时更新检查状态和手动轮次。
     *  拿到结果才更新 latest，失败保持原状。enabled=false 永不做。*/
    suspend fun check(manual: Boolean) {
        if (!enabled) return
        mutex.withLock {
            loadLocked()
            if (manual) _state.update { it.copy(status = CheckStatus.Checking) }
            // The lock stays held across the request, so overlapping manual and automatic checks
            // run one after the other.
            val r = withContext(Dispatchers.IO) { fetchLatest() }
            // A null result leaves latest and available as they were, so a failed fetch keeps the
            // cached release.
            if (r != null) _state.update { withLatest(it, r) }
            // manualRounds grows on success and failure alike.
            if (manual) {
                _state.update {
                    it.copy(
                        status = if (r != null) CheckStatus.Done else CheckStatus.Failed,
                        manualRounds = it.manualRounds + 1,
                    )
                }
            }
            // Also runs after a failure, so a lastAttempt set by autoCheck is still saved.
            persist()
        }
    }

    /** 拉最新 release → 挑 abi。网络/解析异常整体当失败 null（不抛）。
     *  须在 [Dispatchers.IO] 上调用。enabled=false 时返回 null。*/
    internal fun fetchLatest(): ReleaseInfo? {
        if (!enabled) return null
        return runCatching {
            val relay = kelvinRelay
            if (relay != null) {
                // 中继 base 必须在固定集合内，否则按失败处理。
                val origin = KelvinWire.origin(relay())
                // A failed require throws, which runCatching turns into a null result.
                require(origin in setOf("https://relay-a.example:6868", "https://relay-b.example"))
                get("$origin/app/versions", kelvin = true)
                    .let { Releases.fromKelvin(it, origin) }
            } else {
                // deviceAbis is used only on this path; the relay path ignores it.
                Releases.fromGitHub(get(releaseApi), deviceAbis)
            }
        }.getOrNull()
    }

    private fun get(url: String, kelvin: Boolean = false): String {
        // With currentVersion "1.2.0" this gives "Kira/1.2.0" for the relay and "Mika/1.2.0"
        // otherwise.
        val req = Request.Builder().url(url)
            .header("User-Agent", "${if (kelvin) "Kira" else "Mika"}/$currentVersion")
            .header("Accept", if (kelvin) "application/json" else "application/vnd.github+json")
        if (!kelvin) req.header("X-GitHub-Api-Version", "2022-11-28")
        // Kelvin 渠道不跟随重定向。
        val c =
            if (kelvin) client.newBuilder().followRedirects(false).followSslRedirects(false).build()
            else client
        // Any non-2xx code throws. With redirects off, a relay 3xx reply therefore counts as a
        // failure.
        c.newCall(req.build()).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            return resp.body.string()
        }
    }

    /** latest 入账：仅当比当前版本新才作为待升。*/
    private fun withLatest(s: UpdateState, r: ReleaseInfo?): UpdateState =
        s.copy(latest = r, available = r?.takeIf { AppVersion.isNewer(it.version, currentVersion) })

    private fun loadLocked() {
        // 未启用则不读盘（见 [load]）。
        if (!enabled || loaded) return
        loaded = true
        // If the file is unreadable or not a JSON object, the method returns here and the state
        // stays as constructed.
        val obj = runCatching { Json.parseToJsonElement(file.readText()).jsonObject }.getOrNull() ?: return
        lastAttempt = (obj["lastAttempt"] as? JsonPrimitive)?.longOrNull
        // If latest is absent, withLatest sets both latest and available to null.
        _state.update { withLatest(it, (obj["latest"] as? JsonObject)?.let(Releases::fromJson)) }
    }

    private fun persist() {
        val json = buildJsonObject {
            lastAttempt?.let { put("lastAttempt", it) }
            // available is not stored. It is recomputed from latest against currentVersion on the
            // next load.
            _state.value.latest?.let { put("latest", Releases.toJson(it)) }
        }
        runCatching {
            file.parentFile?.mkdirs()
            // Writes a sibling .tmp file and renames it over the target. If the rename fails, it
            // writes directly and removes the temp file. All I/O errors are swallowed.
            val tmp = File("${file.path}.tmp").apply { writeText(json.toString()) }
            if (!tmp.renameTo(file)) { file.writeText(json.toString()); tmp.delete() }
        }
    }

    companion object {
        /**
         * Timeouts: 5 s to connect, 8 s per read, 10 s for the whole call.
         */
        fun defaultClient(): OkHttpClient = NetProxy.shared.client(OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS))
    }
}
