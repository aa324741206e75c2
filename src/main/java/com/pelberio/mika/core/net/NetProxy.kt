package com.pelberio.mika.core.net

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

/**
 * The network proxy the app's own HTTP clients go through. Clients built with [client] read the
 * current value on every new connection and share one connection pool, which a change of the
 * value empties, so the next request goes through the new setting without rebuilding them.
 */
class NetProxy {
    private val pool = ConnectionPool()

    /** "" for a direct connection, else `host:port`, `http://host:port` or `socks5://host:port`. */
    @Volatile
    var value: String = ""
        set(next) {
            val changed = field != next
            field = next
            if (changed) pool.evictAll()
        }

    private val selector = object : ProxySelector() {
        override fun select(uri: URI?): List<Proxy> = listOf(parse(value) ?: Proxy.NO_PROXY)
        override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) = Unit
    }

    /** Builds [builder] with this proxy applied. */
    fun client(builder: OkHttpClient.Builder = OkHttpClient.Builder()): OkHttpClient =
        builder.proxySelector(selector).connectionPool(pool).build()

    companion object {
        /** The one proxy setting of the app, filled by [com.pelberio.mika.settings.NetProxyStore]. */
        val shared = NetProxy()

        /** Parses a proxy value; null means direct. Throws on a value that is no proxy address. */
        fun parse(raw: String): Proxy? {
            val text = raw.trim()
            if (text.isEmpty()) return null
            val type = if (text.startsWith("socks", ignoreCase = true)) Proxy.Type.SOCKS else Proxy.Type.HTTP
            val hostPort = text.substringAfter("://").trimEnd('/')
            val host = hostPort.substringBeforeLast(':')
            val port = hostPort.substringAfterLast(':', "").toIntOrNull()
            require(host.isNotBlank() && port != null && port in 1..65535) { "Not a proxy address: $raw" }
            return Proxy(type, InetSocketAddress.createUnresolved(host, port))
        }
    }
}
