package com.pelberio.mika.core.adb

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Resolves the Wireless Debugging TLS port and connects to it.
 *
 * Discovery order (performed in [connect]):
 *  1. Port cached from the last successful connection
 *  2. Port reported by [property]
 *  3. mDNS/NSD discovery of `_adb-tls-connect._tcp`
 *  4. Optional local port scan, skipped when a manual port is set or ADB already rejected a key
 *  5. Manually entered port
 *
 * A source that throws is treated as yielding no candidates so that the remaining
 * sources still get a chance.
 *
 * A [AdbConnectionException.Reason.UNAUTHORIZED] or
 * [AdbConnectionException.Reason.TLS_FAILED] from ADB on a candidate port is retried once
 * after [tlsRetryDelayMs]. The retry uses the same endpoint.
 */
class AdbConnectPort(
    /** Port reported by a system property, if any. */
    private val property: () -> Int?,
    /** Returns every `_adb-tls-connect._tcp` service port visible on mDNS. May throw. */
    private val finder: AdbServiceFinder,
    private val cache: PortCache,
    private val mdnsTimeoutMs: Long = 3000L,
    /** Receives the number of candidates found by each source once connecting ends. */
    private val report: (ConnectCandidates) -> Unit = {},
    /** Optional local port scan. */
    private val scan: LocalPortScan? = null,
    /** Returns the manually entered port, if any. */
    private val manual: () -> Int? = { null },
    /** Lets the UI indicate that a local port scan is actively running. */
    private val scanning: (Boolean) -> Unit = {},
    /** Host always tried first; further hosts come from [scan]. */
    private val localHost: String = LOCALHOST,
    /** Delay before the single retry after an UNAUTHORIZED or TLS_FAILED result. */
    private val tlsRetryDelayMs: Long = TLS_RETRY_DELAY_MS,
) {
    /** Connect with the discovery fallback chain, allowing one TLS retry after UNAUTHORIZED or TLS_FAILED. */
    suspend fun <T> connect(open: (String, Int) -> T): T {
        val tried = mutableSetOf<AdbEndpoint>()
        var unauthorized: AdbConnectionException? = null
        var lastFailure: AdbConnectionException? = null
        var scanResult: ScanResult? = null
        var success = false
        // A port outside 1..65535 counts as no manual port, so it neither disables the scan nor
        // gets tried.
        val manualPort = manual()?.takeIf { it in 1..65535 }
        // Lazy, so scan.localHosts() runs only once a source yields a port. If it throws, only
        // localHost is used. Duplicates of localHost are removed.
        val localHosts = lazy {
            (listOf(localHost) + runCatching { scan?.localHosts() ?: emptyList() }.getOrDefault(emptyList()))
                .distinct()
        }
        val sources = listOf<suspend () -> List<AdbEndpoint>>(
            { localEndpoints(localHosts, cache.load()) },
            { localEndpoints(localHosts, property()) },
            {
                finder.findPorts("_adb-tls-connect._tcp", mdnsTimeoutMs)
                    .flatMap { localEndpoints(localHosts, it) }
            },
            {
                // Reads unauthorized when this source runs, so an UNAUTHORIZED from an earlier
                // source skips the scan. A valid manual port also skips it.
                if (scan == null || manualPort != null || unauthorized != null) {
                    emptyList()
                } else {
                    scanning(true)
                    try {
                        // Passes the endpoints tried so far, and keeps the result for the report.
                        scan.scan(tried).also { scanResult = it }.endpoints
                    } finally {
                        scanning(false)
                    }
                }
            },
            { localEndpoints(localHosts, manualPort) },
        )
        val counts = IntArray(sources.size)
        fun reportCandidates() {
            // The argument order differs from the source order: property, then mDNS, then cache.
            report(
                ConnectCandidates(
                    counts[1],
                    counts[2],
                    counts[0],
                    success,
                    scanResult != null,
                    scanResult?.open ?: 0,
                    scanResult?.adb ?: 0,
                    manualPort != null,
                ),
            )
        }
        try {
            for ((index, source) in sources.withIndex()) {
                val candidates = try {
                    source()
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the coroutine is not swallowed as an empty
                    // source.
                    throw e
                } catch (_: Exception) {
                    // A failing discovery source must not abort the scan of the others.
                    emptyList()
                }
                // Counts distinct ports, not endpoints, since each port is repeated for every
                // local host.
                counts[index] = candidates.distinctBy { it.port }.size

                for (endpoint in candidates) {
                    // Skips out-of-range ports, and endpoints already tried from an earlier
                    // source.
                    if (endpoint.port !in 1..65535 || !tried.add(endpoint)) continue

                    // Reset for each endpoint, so every endpoint gets its own single retry.
                    var tlsRetryUsed = false
                    while (true) {
                        try {
                            val result = open(endpoint.host, endpoint.port)
                            // Only a port that actually connected is worth caching.
                            cache.save(endpoint.port)
                            // Set before returning because the finally block reports this flag.
                            success = true
                            return result
                        } catch (e: AdbConnectionException) {
                            if (
                                (e.reason == AdbConnectionException.Reason.UNAUTHORIZED ||
                                    e.reason == AdbConnectionException.Reason.TLS_FAILED) &&
                                !tlsRetryUsed
                            ) {
                                tlsRetryUsed = true
                                delay(tlsRetryDelayMs)
                                continue
                            }
                            if (e.reason == AdbConnectionException.Reason.UNAUTHORIZED) {
                                unauthorized = e
                            }
                            lastFailure = e
                            break
                        }
                    }
                }
            }
        } finally {
            // Reports on success, on failure and on cancellation alike.
            reportCandidates()
        }
        // An UNAUTHORIZED result outranks any later failure of another kind.
        throw unauthorized
            ?: lastFailure
            ?: AdbConnectionException(
                AdbConnectionException.Reason.CONNECT_FAILED,
                "no wireless debugging port found",
            )
    }

    // Null ports are dropped. Each remaining port is paired with every host: two hosts and one
    // port give two endpoints.
    private fun localEndpoints(hosts: Lazy<List<String>>, vararg ports: Int?): List<AdbEndpoint> =
        ports.filterNotNull().flatMap { port ->
            hosts.value.map { host -> AdbEndpoint(host, port) }
        }

    companion object {
        const val LOCALHOST = "127.0.0.1"
        private const val TLS_RETRY_DELAY_MS = 300L
    }
}
