package com.pelberio.mika.cap.web

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.webkit.CookieManager
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.ui.WebLoginActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A site the browser knows: the built-in ones carry a [loginUrl]; [loggedIn] says whether the user
 * logged in to it in the in-app browser.
 */
data class WebSite(
    val host: String,
    val name: String,
    val url: String,
    val loginUrl: String?,
    val loggedIn: Boolean,
)

/** The known sites and which of them the user is logged in to, kept in SharedPreferences. */
class WebSiteRegistry(private val prefs: SharedPreferences) {
    private val _entries = MutableStateFlow(build())

    /** Built-in sites first, then other sites logged in to. */
    val entries: StateFlow<List<WebSite>> = _entries

    /** The known site [url] belongs to (same host or a subdomain of it), if any. */
    fun siteOf(url: String): WebSite? {
        val host = com.pelberio.mika.core.cap.web.WebUrlPolicy.host(url) ?: return null
        return _entries.value.firstOrNull { host == it.host || host.endsWith("." + it.host) }
    }

    /** Records that the user is logged in to [host]. */
    @Synchronized
    fun markLoggedIn(host: String) {
        prefs.edit().putStringSet(KEY, loggedIn() + host).apply()
        _entries.value = build()
    }

    /** Records that [host] is logged out (or, with null, every site). */
    @Synchronized
    fun markLoggedOut(host: String?) {
        prefs.edit().putStringSet(KEY, if (host == null) emptySet() else loggedIn() - host).apply()
        _entries.value = build()
    }

    private fun loggedIn(): Set<String> = prefs.getStringSet(KEY, emptySet()).orEmpty().toSet()

    private fun build(): List<WebSite> {
        val hosts = loggedIn()
        val builtIn = BUILT_IN.map { it.copy(loggedIn = it.host in hosts) }
        val others = (hosts - BUILT_IN.map { it.host }.toSet()).sorted()
            .map { WebSite(it, it, "https://$it/", null, loggedIn = true) }
        return builtIn + others
    }

    private companion object {
        const val KEY = "logged_in"
        val BUILT_IN = listOf(
            WebSite("github.com", "GitHub", "https://github.com/", "https://github.com/login", false),
            WebSite("zhihu.com", "Zhihu", "https://www.zhihu.com/", "https://www.zhihu.com/signin", false),
            WebSite("bilibili.com", "Bilibili", "https://www.bilibili.com/", "https://passport.bilibili.com/login", false),
            WebSite("taobao.com", "Taobao", "https://www.taobao.com/", "https://login.taobao.com/", false),
        )
    }
}

/** Ends logins: drops the site's cookies from the browser and marks it logged out. */
class WebLogin(private val registry: WebSiteRegistry) {
    /** Logs out of [host] (and its subdomains). */
    fun logout(host: String) {
        val cookies = CookieManager.getInstance()
        for (url in listOf("https://$host", "https://www.$host")) {
            // Each cookie is overwritten with an expired one; CookieManager has no per-site remove.
            cookies.getCookie(url)?.split(";")?.map { it.substringBefore('=').trim() }?.filter { it.isNotEmpty() }
                ?.forEach { name ->
                    cookies.setCookie(url, "$name=; Expires=$EPOCH; Path=/")
                    cookies.setCookie(url, "$name=; Expires=$EPOCH; Path=/; Domain=.$host")
                }
        }
        cookies.flush()
        registry.markLoggedOut(host)
    }

    private companion object {
        const val EPOCH = "Thu, 01 Jan 1970 00:00:00 GMT"
    }
}

/** Entry points to the browser's site logins. */
object WebSites {
    private var shared: Pair<Context, WebSiteRegistry>? = null

    /** The app's one site registry. */
    // Kept per Application object, so a new Application (each Robolectric test makes one) gets its own.
    fun registry(context: Context): WebSiteRegistry = synchronized(this) {
        val app = context.applicationContext
        shared?.takeIf { it.first === app }?.second
            ?: WebSiteRegistry(app.getSharedPreferences("web_sites", Context.MODE_PRIVATE)).also { shared = app to it }
    }

    /** Logging out of single sites. */
    fun login(context: Context): WebLogin = WebLogin(registry(context))

    /** Logs out of every site: all browser cookies go. */
    fun logoutAll(context: Context) {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        registry(context).markLoggedOut(null)
    }
}

/** Hands a site's login over to the user. */
object WebHandover {
    /** Opens [url] (a site's login page) in the in-app browser, on its own screen, for the user to log in. */
    fun showLogin(context: Context, url: String) {
        UserBrowser.of(context).open(url)
        context.startActivity(Intent(context, WebLoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * How many browser tabs agent tasks may hold at once; the resource scheduler shares it
 * between running tasks.
 */
class TabBudget
