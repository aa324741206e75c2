/*
 * Keeps running request and token totals per provider id in a StateFlow map, and writes the whole
 * map as JSON to SharedPreferences after each change so the totals survive restarts; record and
 * reset are synchronized, so replies finishing at once don't lose counts.
 */
package com.pelberio.mika.settings

import android.content.Context
import com.pelberio.mika.core.model.TokenUsage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Requests and tokens one provider used. */
@Serializable
data class ProviderUsage(val requests: Long = 0, val inputTokens: Long = 0, val outputTokens: Long = 0)

/** Counts model use per provider id, kept in SharedPreferences across restarts. */
class UsageCounter(context: Context) {
    private val prefs = context.getSharedPreferences("model-usage", Context.MODE_PRIVATE)
    /**
     * Saved JSON that fails to decode is dropped, and counting starts from an empty map.
     */
    private val _byProvider = MutableStateFlow(
        prefs.getString(KEY, null)?.let { runCatching { Json.decodeFromString<Map<String, ProviderUsage>>(it) }.getOrNull() }
            ?: emptyMap(),
    )
    val byProvider: StateFlow<Map<String, ProviderUsage>> = _byProvider.asStateFlow()

    /** Adds one request of [providerId] and the [tokens] it reported. */
    @Synchronized
    fun record(providerId: String, tokens: TokenUsage?) {
        // A provider seen for the first time starts from zero.
        val old = _byProvider.value[providerId] ?: ProviderUsage()
        // A reply without usage still counts as a request; e.g. {1, 100, 20} plus input 50 and no
        // output gives {2, 150, 20}.
        val new = old.copy(
            requests = old.requests + 1,
            inputTokens = old.inputTokens + (tokens?.input ?: 0),
            outputTokens = old.outputTokens + (tokens?.output ?: 0),
        )
        // The map is replaced, not changed in place, so collectors of byProvider see a new value.
        _byProvider.value = _byProvider.value + (providerId to new)
        prefs.edit().putString(KEY, Json.encodeToString(_byProvider.value)).apply()
    }

    /** Forgets all counts. */
    @Synchronized
    fun reset() {
        _byProvider.value = emptyMap()
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "by-provider"
    }
}
