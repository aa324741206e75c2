package com.pelberio.mika.browser

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pelberio.mika.R
import com.pelberio.mika.cap.web.WebSites
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.core.uistate.PageDialog
import com.pelberio.mika.i18n.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume

/**
 * The open page. [loginFor] is the host of the known site whose login page this is; [desktop]
 * says the page was asked for as a computer would.
 */
data class BrowserPage(
    val url: String,
    val title: String = "",
    val loginFor: String? = null,
    val desktop: Boolean = false,
    val canBack: Boolean = false,
    val canForward: Boolean = false,
)

/** One screen's hold on the browser: the WebView it shows. */
class BrowserHost internal constructor(val webView: WebView)

/**
 * The user's in-app browser, one per process. It keeps the open page, its JavaScript dialog and
 * notices as state; each browser screen gets its own [BrowserHost] whose WebView shows the page.
 * Logins made here are recorded in [sites].
 */
class UserBrowser(private val context: Context) {
    private val prefs = context.getSharedPreferences("browser", Context.MODE_PRIVATE)

    /** The known sites and their logins. */
    val sites = WebSites.registry(context)

    /** Recently visited pages. */
    val recent = RecentPages(prefs)

    /** The user's favorites edits. */
    val favorites = BrowserFavorites(prefs)

    /** Site names for the start page. */
    val looks = SiteLooks(
        context.getSharedPreferences("browser_looks", Context.MODE_PRIVATE),
        sites.entries.value.associate { it.host to it.name },
    )

    private val _page = MutableStateFlow<BrowserPage?>(null)
    private val _dialog = MutableStateFlow<PageDialog?>(null)
    private val _notice = MutableStateFlow<String?>(null)

    /** The open page; null shows the start page. */
    val page: StateFlow<BrowserPage?> = _page

    /** The page's JavaScript dialog waiting for an answer. */
    val dialog: StateFlow<PageDialog?> = _dialog

    /** A short message for the user (shown once, then [noticeShown]). */
    val notice: StateFlow<String?> = _notice

    private var host: BrowserHost? = null
    private var pendingResult: JsResult? = null
    private var desktop = false
    // The site whose login page was last shown; leaving it for another page of the site means
    // the user logged in.
    private var loginSite: String? = null
    // Set when the start page shows: the next page's history starts afresh, without the blank page.
    private var freshStart = true
    private val http by lazy { NetProxy.shared.client(OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS)) }

    /** Makes a host (a WebView) for a screen shown in [context]. */
    @SuppressLint("SetJavaScriptEnabled")
    fun newHost(context: Context): BrowserHost {
        val view = WebView(context)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        CookieManager.getInstance().setAcceptCookie(true)
        view.webViewClient = Client()
        view.webChromeClient = Chrome()
        applyAgent(view)
        return BrowserHost(view)
    }

    /** Shows the open page in [host] from now on. */
    fun openHost(host: BrowserHost) {
        this.host = host
        _page.value?.let { if (host.webView.url == null) host.webView.loadUrl(it.url) }
    }

    /** The screen came back to the foreground. */
    fun hostStarted(host: BrowserHost) {
        host.webView.onResume()
    }

    /** The screen is gone: its WebView is destroyed; a new screen reloads the page. */
    fun closeHost(host: BrowserHost, activity: Activity?) {
        if (this.host === host) this.host = null
        // A dialog of a page no longer shown can't be answered by the user.
        pendingResult?.cancel(); pendingResult = null; _dialog.value = null
        (host.webView.parent as? ViewGroup)?.removeView(host.webView)
        host.webView.destroy()
    }

    /** Puts [host]'s WebView into [container], or takes it out with null. */
    fun setContainer(host: BrowserHost, container: ViewGroup?) {
        (host.webView.parent as? ViewGroup)?.takeIf { it !== container }?.removeView(host.webView)
        if (container != null && host.webView.parent == null) {
            container.addView(
                host.webView,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
        }
    }

    /**
     * Opens what the user typed: an address as it is, anything else as a web search. Returns the
     * message to show when it can't be opened.
     */
    fun submit(input: String): String? {
        val text = input.trim()
        if (text.isEmpty()) return null
        val address = WebUrlPolicy.addressOf(text) ?: (SEARCH + URLEncoder.encode(text, "UTF-8"))
        return open(address)
    }

    /** Opens [url]; returns the message to show when the address is invalid or refused. */
    fun open(url: String): String? {
        when (WebUrlPolicy.check(url)) {
            WebUrlPolicy.Verdict.Invalid -> return tr(R.string.browser_invalid_url)
            WebUrlPolicy.Verdict.Refused -> return tr(R.string.browser_refused_url)
            WebUrlPolicy.Verdict.Ok -> Unit
        }
        _page.value = pageFor(url, _page.value?.title.takeIf { _page.value?.url == url }.orEmpty())
        host?.webView?.loadUrl(url)
        return null
    }

    /** Opens a start page favorite. */
    fun openFavorite(site: FavoriteSite): String? = open(site.url)

    /** One page back, or to the start page when there is none. */
    fun back() {
        val view = host?.webView
        if (view != null && view.canGoBack()) {
            view.goBack()
            sync(view)
        } else {
            closePage()
        }
    }

    /** System back: the page's history first, then the start page. */
    fun systemBack() = back()

    /** One page forward. */
    fun forward() {
        val view = host?.webView ?: return
        if (view.canGoForward()) {
            view.goForward()
            sync(view)
        }
    }

    /** Loads the page again. */
    fun reload() {
        host?.webView?.reload()
    }

    /** Leaves the page for the start page. */
    fun closePage() {
        _page.value = null
        loginSite = null
        freshStart = true
        host?.webView?.let {
            it.stopLoading()
            it.loadUrl("about:blank")
            it.clearHistory()
        }
    }

    /** Asks pages as a computer ([on]) or as a phone would, and reloads the page. */
    fun setDesktop(on: Boolean) {
        desktop = on
        _page.value = _page.value?.copy(desktop = on)
        host?.webView?.let { applyAgent(it); it.reload() }
    }

    /** Answers the page's dialog: [ok] confirms, with [text] for a prompt. */
    fun answerDialog(ok: Boolean, text: String?) {
        val result = pendingResult
        pendingResult = null
        _dialog.value = null
        when {
            result == null -> Unit
            !ok -> result.cancel()
            result is JsPromptResult && text != null -> result.confirm(text)
            else -> result.confirm()
        }
    }

    /** The notice was shown. */
    fun noticeShown() {
        _notice.value = null
    }

    /** Reads the text the user selected on the page; null when nothing is selected. */
    fun readSelection(onText: (String?) -> Unit) {
        val view = host?.webView ?: return onText(null)
        view.evaluateJavascript("(function(){return window.getSelection().toString();})()") { value ->
            onText(decode(value)?.takeIf { it.isNotBlank() })
        }
    }

    /**
     * The open page's visible text, at most [limit] characters: read from the WebView, or fetched
     * again when the page does not answer (a page still loading, or scripts off).
     */
    suspend fun pageText(limit: Int = 12_000): String? {
        val url = _page.value?.url ?: return null
        val view = host?.webView
        // Called from the screen's scope, which runs on the WebView's thread.
        val shown = if (view == null) null else withTimeoutOrNull(2_000) {
            suspendCancellableCoroutine<String?> { done ->
                view.evaluateJavascript("(function(){return document.body?document.body.innerText:'';})()") {
                    if (done.isActive) done.resume(decode(it))
                }
            }
        }
        val text = shown?.takeIf { it.isNotBlank() } ?: withContext(Dispatchers.IO) {
            runCatching {
                http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    plainText(response.body.string())
                }
            }.getOrNull()
        }
        return text?.take(limit)
    }

    private fun pageFor(url: String, title: String): BrowserPage {
        val view = host?.webView
        return BrowserPage(
            url = url,
            title = title,
            loginFor = loginFor(url),
            desktop = desktop,
            canBack = view?.canGoBack() ?: false,
            canForward = view?.canGoForward() ?: false,
        )
    }

    // After a history move the WebView knows the page; the title follows from its callbacks.
    private fun sync(view: WebView) {
        val url = view.url ?: return
        if (url == "about:blank") return
        _page.value = pageFor(url, view.title.orEmpty())
    }

    private fun loginFor(url: String): String? {
        val site = sites.siteOf(url) ?: return null
        val path = pathOf(url)
        // The site's own login address (same host, path under its path), or any login-like path.
        val atLogin = site.loginUrl?.let { WebUrlPolicy.host(it) == WebUrlPolicy.host(url) && path.startsWith(pathOf(it)) }
        return site.host.takeIf { atLogin == true || LOGIN_PATH.containsMatchIn(path) }
    }

    private fun pathOf(url: String) =
        runCatching { java.net.URI(url).path.orEmpty().lowercase() }.getOrDefault("").ifEmpty { "/" }

    // Called for every page that starts or finishes: records logins and recent pages.
    private fun arrived(view: WebView, url: String, finished: Boolean) {
        if (WebUrlPolicy.host(url) == null) return
        val page = pageFor(url, if (finished) view.title.orEmpty() else _page.value?.title.takeIf { _page.value?.url == url }.orEmpty())
        _page.value = page
        val site = sites.siteOf(url)
        if (page.loginFor != null) {
            loginSite = page.loginFor
        } else if (site != null && loginSite == site.host) {
            loginSite = null
            if (!site.loggedIn) {
                sites.markLoggedIn(site.host)
                _notice.value = tr(R.string.browser_logged_in, site.name)
            }
        }
        if (finished) {
            recent.add(url, page.title)
            if (freshStart) {
                freshStart = false
                view.clearHistory()
            }
        }
    }

    private fun applyAgent(view: WebView) {
        val settings = view.settings
        val mobile = android.webkit.WebSettings.getDefaultUserAgent(view.context).orEmpty()
        settings.userAgentString = if (desktop) DESKTOP_AGENT else mobile
        settings.useWideViewPort = desktop
        settings.loadWithOverviewMode = desktop
    }

    private fun decode(value: String?): String? =
        value?.let { runCatching { (Json.parseToJsonElement(it) as? JsonPrimitive)?.contentOrNull }.getOrNull() }

    private fun ask(kind: String, message: String?, defaultText: String?, result: JsResult): Boolean {
        // A new dialog while one waits cancels the old one, so no page stays blocked.
        pendingResult?.cancel()
        pendingResult = result
        _dialog.value = PageDialog(kind, message.orEmpty(), defaultText)
        return true
    }

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (!request.isForMainFrame) return false
            val url = request.url.toString()
            if (WebUrlPolicy.check(url) == WebUrlPolicy.Verdict.Ok) return false
            // Links into apps or the phone's files stay closed.
            _notice.value = tr(R.string.browser_refused_url)
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = arrived(view, url, false)

        override fun onPageFinished(view: WebView, url: String) = arrived(view, url, true)
    }

    private inner class Chrome : WebChromeClient() {
        override fun onReceivedTitle(view: WebView, title: String?) {
            val page = _page.value ?: return
            if (view.url == page.url && !title.isNullOrBlank()) {
                _page.value = page.copy(title = title)
                recent.add(page.url, title)
            }
        }

        override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult) =
            ask("alert", message, null, result)

        override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult) =
            ask("confirm", message, null, result)

        override fun onJsPrompt(view: WebView, url: String?, message: String?, defaultValue: String?, result: JsPromptResult) =
            ask("prompt", message, defaultValue, result)

        override fun onJsBeforeUnload(view: WebView, url: String?, message: String?, result: JsResult) =
            ask("beforeunload", message, null, result)
    }

    companion object {
        private const val SEARCH = "https://www.bing.com/search?q="
        private val LOGIN_PATH = Regex("(^|/)(login|signin|sign_in|sign-in|passport)(/|$|\\.)")
        private const val DESKTOP_AGENT =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Safari/537.36"

        private var shared: Pair<Context, UserBrowser>? = null

        /** The process-wide browser. */
        // Kept per Application object, so a new Application (each Robolectric test makes one) gets its own.
        fun of(context: Context): UserBrowser = synchronized(this) {
            val app = context.applicationContext
            shared?.takeIf { it.first === app }?.second ?: UserBrowser(app).also { shared = app to it }
        }

        /** The readable text of an HTML page: scripts, styles and tags dropped, entities for space and brackets read. */
        fun plainText(html: String): String = html
            .replace(Regex("(?is)<(script|style|noscript)[^>]*>.*?</\\1>"), " ")
            .replace(Regex("(?i)<br\\s*/?>|</(p|div|li|h[1-6]|tr)>"), "\n")
            .replace(Regex("<[^>]+>"), " ")
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
            .lines().map { it.replace(Regex("[ \\t]+"), " ").trim() }.filter { it.isNotEmpty() }
            .joinToString("\n")
    }
}
