package com.pelberio.mika.core.adb

/** One place adb may listen on. */
data class AdbEndpoint(val host: String, val port: Int)

/** A failed adb pairing or connect, with the kind of failure. */
class AdbConnectionException(val reason: Reason, message: String, cause: Throwable? = null) :
    Exception(message, cause) {
    /** The kinds callers tell apart. */
    enum class Reason { UNAUTHORIZED, TLS_FAILED, CONNECT_FAILED, PAIRING_FAILED }
}

/** Finds adb services announced on the local network (mDNS/NSD). */
fun interface AdbServiceFinder {
    /** The ports of every [type] service seen within [timeoutMs]. May throw. */
    suspend fun findPorts(type: String, timeoutMs: Long): List<Int>
}

/** Remembers the last port that connected. */
interface PortCache {
    fun load(): Int?
    fun save(port: Int)
}

/** What a local port scan found. */
data class ScanResult(
    val endpoints: List<AdbEndpoint>,
    /** Ports that accepted a TCP connection. */
    val open: Int,
    /** Open ports that answered like adb. */
    val adb: Int,
)

/** Scans local hosts for an adb port when discovery found none. */
interface LocalPortScan {
    /** This phone's own addresses besides loopback. */
    fun localHosts(): List<String>

    /** Looks for adb ports, leaving out endpoints [tried] already. */
    suspend fun scan(tried: Set<AdbEndpoint>): ScanResult
}

/** How many candidates each discovery source gave, reported once a connect attempt ends. */
data class ConnectCandidates(
    val property: Int,
    val mdns: Int,
    val cache: Int,
    val success: Boolean,
    val scanned: Boolean,
    val scanOpen: Int,
    val scanAdb: Int,
    val manual: Boolean,
)
