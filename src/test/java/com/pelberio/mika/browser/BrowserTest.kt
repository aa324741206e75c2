package com.pelberio.mika.browser

import android.os.Looper
import android.webkit.JsResult
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.*
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.ui.BrowserScreen
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.*
import mockwebserver3.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.modelserver.ModelServer
import java.net.InetAddress

/** The in-app browser: start page input, page bar, history, favorites, page dialogs, page questions. */
@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    @get:Rule val compose = createComposeRule()
    private val app = RuntimeEnvironment.getApplication() as MikaApp
    private val browser = UserBrowser.of(app)
    private val pages = MockWebServer().apply {
        // The one queued page has a title, a script and a paragraph, so the page-question test can
        // check that the script's text stays out of what the model is sent. Port 0 lets the system
        // pick a free port.
        enqueue(MockResponse.Builder().body("<title>Shop</title><script>var x = 1;</script><p>The shop opens at nine.</p>").build())
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    /**
     * Both values come from the started server, so they carry its address and picked port.
     */
    private val url = pages.url("/a").toString()
    private val host = pages.url("/").host
    private fun s(id: Int) = app.getString(id)

    /**
     * Closes the server after every test.
     */
    @After fun stop() = pages.close()

    private fun show() {
        // The screen makes its WebView while composing, on a phone on the Looper (main) thread.
        compose.runOnUiThread { if (Looper.myLooper() == null) Looper.prepare() }
        compose.setContent { MikaTheme { CompositionLocalProvider(LocalContext provides app) { BrowserScreen(browser) {} } } }
    }

    private fun go(field: String, input: String) {
        // Clearing first makes the input replace any text left by an earlier go on the same field;
        // waitForIdle lets the press take effect before the caller asserts.
        compose.onNodeWithTag(field).performTextClearance()
        compose.onNodeWithTag(field).performTextInput(input)
        compose.onNodeWithTag("browser-go").performClick()
        compose.waitForIdle()
    }

    // The WebView's part, played by the test: a view of the browser's that reports on the page.
    private fun platformView() = browser.newHost(app).webView.apply { loadUrl(this@BrowserTest.url) }

    @Test fun typedInputOpensAnAddressOrASearchAndARefusedAddressSaysWhy() {
        show()
        // A file URL is refused: a toast names the reason and no page is opened.
        go("browser-input", "file:///sdcard/secret.txt")
        assertTrue(ShadowToast.showedToast(s(R.string.browser_refused_url)))
        assertNull(browser.page.value)

        go("browser-input", url)
        assertEquals(url, browser.page.value?.url)
        compose.onAllNodesWithText(host).onFirst().assertExists()
        // After the title callback fires on the view, the bar shows the page title in place of the
        // host.
        platformView().let { it.webChromeClient!!.onReceivedTitle(it, "Shop") }
        compose.onNodeWithText("Shop").assertExists()

        compose.onNodeWithTag("browser-title").performClick()
        // Text with no address shape becomes a Bing search, with the space encoded as a plus sign.
        go("browser-address", "opening hours")
        assertEquals("https://www.bing.com/search?q=opening+hours", browser.page.value?.url)
        // What reads as an address and what may be opened.
        assertEquals("https://example.com/x", WebUrlPolicy.addressOf("example.com/x"))
        // A javascript: URL and a scheme with no host give two different verdicts, Refused and
        // Invalid.
        assertEquals(WebUrlPolicy.Verdict.Refused, WebUrlPolicy.check("javascript:alert(1)"))
        assertEquals(WebUrlPolicy.Verdict.Invalid, WebUrlPolicy.check("https://"))
    }

    @Test fun backAndForwardFollowThePageHistoryThenBackLeavesForTheStartPage() {
        // This test has no composed screen: the host is opened on the browser directly, and each
        // page is pushed onto the shadow WebView's history so back and forward have entries to
        // follow.
        val host = browser.newHost(app)
        browser.openHost(host)
        val b = pages.url("/b").toString()
        for (page in listOf(url, b)) {
            browser.open(page)
            shadowOf(host.webView).pushEntryToHistory(page)
        }
        browser.back()
        assertEquals(url, browser.page.value?.url)
        browser.forward()
        assertEquals(b, browser.page.value?.url)
        // From the second page, the first system back returns to the first page and the second
        // leaves for the start page, leaving page null.
        browser.systemBack(); browser.systemBack()
        assertNull(browser.page.value)
    }

    @Test fun favoriteThenUnfavoriteAndAPageAlertIsAnswered() {
        show()
        go("browser-input", url)
        // The favorite state is computed the way the app lists favorites: the user's edits are
        // combined with the built-in sites, then the page host is looked up.
        fun favorite() = BrowserFavorites.contains(
            BrowserFavorites.combine(browser.favorites.edits.value, browser.sites.entries.value), host,
        )
        compose.onNodeWithTag("browser-more").performClick()
        compose.onNodeWithText(s(R.string.browser_favorite)).performClick()
        assertTrue(favorite())
        compose.onNodeWithTag("browser-more").performClick()
        compose.onNodeWithText(s(R.string.browser_unfavorite)).performClick()
        assertFalse(favorite())
        // Built-in sites and the user's own, each once; a removed built-in stays out.
        val hosts = BrowserFavorites.combine(
            FavoriteEdits(added = listOf("example.org", "github.com"), removed = listOf("zhihu.com")),
            browser.sites.entries.value,
        ).map { it.host }
        // github.com appears once even though the user also added it, and zhihu.com is dropped by
        // the removal. example.org, added by the user, comes after the others.
        assertEquals(listOf("github.com", "bilibili.com", "taobao.com", "example.org"), hosts)

        var answered = false
        val view = platformView()
        // The alert's result sets answered when the dialog's OK button answers it.
        view.webChromeClient!!.onJsAlert(view, url, "Saved!", JsResult { answered = true })
        compose.onNodeWithText("Saved!").assertExists()
        compose.onNodeWithText(s(R.string.ok_yes)).performClick()
        assertTrue(answered)
        assertNull(browser.dialog.value)
    }

    @Test fun aPageConfirmIsCancelledAndALeaveDialogStaysWithTheirLabelledButtons() {
        show()
        go("browser-input", url)
        val view = platformView()
        // Each pair is a page dialog kind and the button that dismisses it: Cancel for a confirm
        // and Stay for a leave prompt. Both must cancel the JsResult and close the dialog.
        for ((kind, label) in listOf("confirm" to R.string.cancel, "beforeunload" to R.string.browser_stay)) {
            val js = JsResult {}
            if (kind == "confirm") view.webChromeClient!!.onJsConfirm(view, url, "Delete?", js)
            else view.webChromeClient!!.onJsBeforeUnload(view, url, "", js)
            compose.onNodeWithText(s(label)).performClick()
            assertTrue(shadowOf(js).wasCancelled())
            assertNull(browser.dialog.value)
        }
    }

    @Test fun aPageQuestionIsAnsweredByTheMainModelFromThePageText() = ModelServer().use { server ->
        runBlocking {
            // An OpenAI-compatible provider on the ModelServer is added and picked as the main
            // model before the screen is shown.
            val provider = app.providers.addProvider("Stand-in", ProviderConfig.Kind.OpenAiCompat, server.baseUrl, server.apiKey)
            app.providers.pick(ModelRole.Main, provider.id, "stand-in-chat")
        }
        show()
        go("browser-input", url)
        compose.onNodeWithTag("page-ask").performTextInput("When does it open?")
        compose.onNodeWithContentDescription(s(R.string.page_ask_send)).performClick()
        compose.waitUntil(10_000) {
            // The wait ends once the question text shows in more than one node; the last chat the
            // server received is then examined.
            compose.onAllNodesWithText("When does it open?", substring = true).fetchSemanticsNodes().size > 1
        }
        val sent = server.chats.last().toString()
        // The model received the page's paragraph text but not its script body.
        assertTrue(sent.contains("The shop opens at nine.") && !sent.contains("var x"))
    }
}
