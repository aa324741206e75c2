package com.pelberio.mika.cap.web

import com.pelberio.mika.core.net.NetProxy

/** How the network proxy ([NetProxy.shared]) applies to the in-app browser, for the proxy row. */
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
}
