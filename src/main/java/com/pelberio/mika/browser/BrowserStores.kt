package com.pelberio.mika.browser

import android.content.SharedPreferences
import com.pelberio.mika.cap.web.WebSite
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.core.net.NetProxy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** How the ask-about-the-page chat shows: a bar under the page, or the open conversation over it. */
enum class PageAskMode { Bar, Open }

/** One site on the start page: its [host] and the address it opens. */
data class FavoriteSite(val host: String, val url: String)

/** The user's changes to the start page's favorites: hosts added, and built-in hosts removed. */
@Serializable
data class FavoriteEdits(val added: List<String> = emptyList(), val removed: List<String> = emptyList())

/** The favorites store; the start page shows [combine] of its [edits] and the built-in sites. */
class BrowserFavorites(private val prefs: SharedPreferences) {
    private val _edits = MutableStateFlow(
        runCatching { Json.decodeFromString(FavoriteEdits.serializer(), prefs.getString(KEY, null)!!) }
            .getOrDefault(FavoriteEdits()),
    )

    /** The user's additions and removals. */
    val edits: StateFlow<FavoriteEdits> = _edits

    /** Adds [host] to the favorites. */
    @Synchronized
    fun add(host: String) = save(_edits.value.let { FavoriteEdits((it.added - host) + host, it.removed - host) })

    /** Removes [host] from the favorites, built-in or not. */
    @Synchronized
    fun remove(host: String) = save(_edits.value.let { FavoriteEdits(it.added - host, (it.removed - host) + host) })

    private fun save(edits: FavoriteEdits) {
        prefs.edit().putString(KEY, Json.encodeToString(FavoriteEdits.serializer(), edits)).apply()
        _edits.value = edits
    }

    companion object {
        private const val KEY = "favorites"

        /** Built-in sites not removed, then the user's own, each host once. */
        fun combine(edits: FavoriteEdits, registry: List<WebSite>): List<FavoriteSite> {
            val builtIn = registry.filter { it.loginUrl != null && it.host !in edits.removed }
                .map { FavoriteSite(it.host, it.url) }
            val own = edits.added.filter { it !in edits.removed }.map { FavoriteSite(it, "https://$it/") }
            return (builtIn + own).distinctBy { it.host }
        }

        /** Whether [host] is among [favorites]. */
        fun contains(favorites: List<FavoriteSite>, host: String): Boolean = favorites.any { it.host == host }

        /** Whether the registry says the user is logged in to [host]. */
        fun loggedIn(registry: List<WebSite>, host: String): Boolean =
            registry.any { it.host == host && it.loggedIn }
    }
}

/** A page the user visited. */
@Serializable
data class RecentPage(val url: String, val title: String, val at: Long)

/** The recently visited pages, newest first. */
class RecentPages(private val prefs: SharedPreferences) {
    private val serializer = ListSerializer(RecentPage.serializer())
    private val _entries = MutableStateFlow(
        runCatching { Json.decodeFromString(serializer, prefs.getString(KEY, null)!!) }.getOrDefault(emptyList()),
    )

    /** The pages, newest first. */
    val entries: StateFlow<List<RecentPage>> = _entries

    /** Records a visit to [url]; a later visit moves the page to the top. */
    @Synchronized
    fun add(url: String, title: String) {
        if (WebUrlPolicy.host(url) == null) return
        save((listOf(RecentPage(url, title, System.currentTimeMillis())) + _entries.value.filter { it.url != url }).take(MAX))
    }

    /** Forgets every visit. */
    @Synchronized
    fun clear() = save(emptyList())

    private fun save(rows: List<RecentPage>) {
        prefs.edit().putString(KEY, Json.encodeToString(serializer, rows)).apply()
        _entries.value = rows
    }

    private companion object {
        const val KEY = "recent"
        const val MAX = 30
    }
}

/** How a site shows on the start page and the page bar: a name (the host until one is known) and a letter tile. */
data class SiteFace(val host: String, val name: String, val letter: String)

/**
 * Site names: the [known] ones (built-in sites) and those learned from the sites' own home pages,
 * fetched once per host.
 */
class SiteLooks(
    private val prefs: SharedPreferences,
    known: Map<String, String>,
    private val http: OkHttpClient = defaultHttp,
) {
    private val _entries = MutableStateFlow(known + prefs.all.mapNotNull { (k, v) -> (v as? String)?.let { k to it } })
    private val asked = HashSet<String>()

    /** Host -> site name. */
    val entries: StateFlow<Map<String, String>> = _entries

    /** Fetches [host]'s home page title in the background, once per run of the app. */
    fun fetch(host: String) {
        synchronized(asked) { if (!asked.add(host)) return }
        thread(isDaemon = true, name = "site-looks") {
            val title = runCatching {
                http.newCall(Request.Builder().url("https://$host/").build()).execute().use { response ->
                    if (!response.isSuccessful) null else titleOf(response.peekBody(64 * 1024).string())
                }
            }.getOrNull()
            if (!title.isNullOrBlank()) learn(host, title)
        }
    }

    /** Keeps [name] as [host]'s name. */
    fun learn(host: String, name: String) {
        prefs.edit().putString(host, name).apply()
        _entries.value = _entries.value + (host to name)
    }

    companion object {
        private val defaultHttp by lazy {
            NetProxy.shared.client(OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS))
        }

        /** The face of [host]: its learned name (asking [fetch] for it when missing) and its first letter. */
        fun faceOf(host: String, looks: Map<String, String>, fetch: (String) -> Unit): SiteFace {
            val known = looks[host]
            if (known == null) fetch(host)
            val name = known ?: host.removePrefix("www.")
            return SiteFace(host, name, name.firstOrNull()?.uppercase() ?: "?")
        }

        /** The text of an HTML page's title element, cut at its first separator. */
        fun titleOf(html: String): String? =
            Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)
                ?.trim()?.split(" - ", " | ", " – ")?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
    }
}

/** One row of the start page's recent list. */
data class RecentRow(val url: String, val host: String, val label: String)

/** Shapes the start page's lists. */
object StartPageModel {
    /** Rows for [recent]: one per address, labelled by title, else by the site's name. */
    fun recentRows(recent: List<RecentPage>, nameOf: (String) -> String): List<RecentRow> =
        recent.distinctBy { it.url }.take(10).mapNotNull { page ->
            val host = WebUrlPolicy.host(page.url) ?: return@mapNotNull null
            RecentRow(page.url, host, page.title.ifBlank { nameOf(host) })
        }
}
