package com.pelberio.mika.cap.web

import com.pelberio.mika.core.net.NetProxy
import java.net.Proxy

/**
 * The in-app browser's view of the network proxy: the browser's own page loads go through the
 * same [NetProxy.shared] value as the app's HTTP clients.
 */
object WebProxy {
    /** How the browser connects. */
    enum class Mode {
        /** No proxy is set. */
        Direct,

        /** Page loads go through the app's proxy. */
        Proxied,
    }

    /** The browser's mode for the current proxy value. */
    fun currentMode(): Mode =
        if (NetProxy.shared.value.isBlank()) Mode.Direct else Mode.Proxied

    /** The proxy the browser's loads use; [Proxy.NO_PROXY] when direct or when the value is malformed. */
    fun proxy(): Proxy = runCatching { NetProxy.parse(NetProxy.shared.value) }.getOrNull() ?: Proxy.NO_PROXY
}
