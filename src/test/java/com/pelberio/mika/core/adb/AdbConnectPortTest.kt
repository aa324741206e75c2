/*
 * Checks the port order AdbConnectPort tries: cached port, then a property lookup, then mDNS, then
 * manual entry, with one retry after each TLS failure. It also checks that the winning port is
 * saved and a ConnectCandidates report is sent, and that when every port fails the UNAUTHORIZED
 * reason is thrown and the cache is left as it was.
 */
package com.pelberio.mika.core.adb

import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class AdbConnectPortTest {
    /**
     * Returning Nothing lets each when branch throw while the others yield a String.
     */
    private fun fail(reason: AdbConnectionException.Reason): Nothing = throw AdbConnectionException(reason, reason.name)

    @Test
    fun triesCacheThenPropertyThenMdnsThenManualWithOneTlsRetryEach() = runBlocking {
        var cached: Int? = 5001
        var report: ConnectCandidates? = null
        val cache = object : PortCache {
            override fun load() = cached
            override fun save(port: Int) { cached = port }
        }
        val opened = mutableListOf<Int>()
        var mdnsTries = 0
        // The sources give ports 5002 (property), 5003 (mDNS) and 5004 (manual); a 1 ms TLS retry
        // delay keeps the test fast.
        val connect = AdbConnectPort({ 5002 }, { _, _ -> listOf(5003) }, cache, report = { report = it }, manual = { 5004 }, tlsRetryDelayMs = 1)
        val result = connect.connect { _, port ->
            opened += port
            when (port) {
                5001 -> fail(AdbConnectionException.Reason.CONNECT_FAILED)
                5002 -> fail(AdbConnectionException.Reason.TLS_FAILED)
                5003 -> if (mdnsTries++ == 0) fail(AdbConnectionException.Reason.TLS_FAILED) else "ok $port"
                else -> "manual $port"
            }
        }
        assertEquals("ok 5003", result)
        // 5001 fails with CONNECT_FAILED and is not retried; 5002 fails TLS twice; 5003 fails TLS
        // once and then connects, so manual 5004 is never tried.
        assertEquals(listOf(5001, 5002, 5002, 5003, 5003), opened)
        // The port that connected replaces the cached one.
        assertEquals(5003, cached)
        assertEquals(ConnectCandidates(1, 1, 1, true, false, 0, 0, true), report)

        // Nothing connects: UNAUTHORIZED wins over a later plain failure, and nothing is cached.
        val failing = AdbConnectPort({ 6001 }, { _, _ -> error("no mDNS") }, cache, report = { report = it }, manual = { 6002 }, tlsRetryDelayMs = 1)
        val error = runCatching {
            failing.connect<String> { _, port ->
                fail(if (port == 6001) AdbConnectionException.Reason.UNAUTHORIZED else AdbConnectionException.Reason.CONNECT_FAILED)
            }
        }.exceptionOrNull() as AdbConnectionException
        assertEquals(AdbConnectionException.Reason.UNAUTHORIZED, error.reason)
        // A run where nothing connects leaves the earlier cached port in place.
        assertEquals(5003, cached)
        assertFalse(report!!.success)
        // The failing run fell through to the manual port, since the property port was refused and
        // mDNS threw.
        assertTrue(report!!.manual)
    }
}
