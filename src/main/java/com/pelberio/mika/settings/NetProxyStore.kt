package com.pelberio.mika.settings

import android.content.Context
import com.pelberio.mika.core.net.NetProxy

/** Keeps the network proxy setting in SharedPreferences and applies it to [NetProxy.shared]. */
class NetProxyStore private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("net-proxy", Context.MODE_PRIVATE)

    init {
        NetProxy.shared.value = prefs.getString(KEY, "").orEmpty()
    }

    /** The saved value, "" when the app connects directly. */
    fun proxyValue(): String? = prefs.getString(KEY, "")

    /** Saves [value] ("" for direct) and applies it at once; throws on a malformed address. */
    fun set(value: String) {
        NetProxy.parse(value)
        prefs.edit().putString(KEY, value.trim()).apply()
        NetProxy.shared.value = value.trim()
    }

    companion object {
        private const val KEY = "proxy"

        @Volatile
        private var instance: NetProxyStore? = null

        fun get(context: Context): NetProxyStore = instance ?: synchronized(this) {
            instance ?: NetProxyStore(context.applicationContext).also { instance = it }
        }
    }
}
