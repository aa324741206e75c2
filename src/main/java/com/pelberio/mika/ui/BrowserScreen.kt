/*
 * Shows a UserBrowser as a Compose screen. It collects the browser's page, dialog, notice, site,
 * recent, favorite-edit and look flows as state. When no page is open it draws the start grid;
 * otherwise it draws a column with the address bar, an optional login banner, the web container
 * with the ask overlay, the ask bar and the toolbar. Most user actions call back into the browser,
 * and any String they return is shown as a toast. A host is opened when the effect starts and
 * closed on dispose, and the PageFrame view is attached to it as its container.
 */
package com.pelberio.mika.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelberio.mika.R
import com.pelberio.mika.browser.BrowserFavorites
import com.pelberio.mika.browser.PageAskMode
import com.pelberio.mika.browser.SiteFace
import com.pelberio.mika.browser.SiteLooks
import com.pelberio.mika.browser.StartPageModel
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.core.uistate.PageDialog
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.PageBackground

@Composable
fun BrowserScreen(browser: UserBrowser, onBack: () -> Unit) {
    val context = LocalContext.current
    // Each flow below is read as state, so any emission recomposes the screen. A null page selects
    // the start-page branch.
    val page by browser.page.collectAsState()
    val dialog by browser.dialog.collectAsState()
    val notice by browser.notice.collectAsState()
    val registry by browser.sites.entries.collectAsState()
    val recentList by browser.recent.entries.collectAsState()
    val edits by browser.favorites.edits.collectAsState()
    val looks by browser.looks.entries.collectAsState()
    // This is null when no Activity wraps the context; the host and closeHost then work without
    // one.
    val activity = remember(context) { context.findActivity() }
    // Saveable, so an open more sheet survives configuration changes.
    var moreOpen by rememberSaveable { mutableStateOf(false) }

    /// 站点面貌统一入口：起始页和工具栏都读这一个。
    val face: (String) -> SiteFace = remember(looks) {
        { host -> SiteLooks.faceOf(host, looks, browser.looks::fetch) }
    }

    /// 起始页收藏格：内置站点 + 用户收藏同表。
    val favorites = remember(edits, registry) { BrowserFavorites.combine(edits, registry) }

    /// 起始页最近浏览格，名字走面貌。
    val recent = remember(recentList, looks) { StartPageModel.recentRows(recentList) { face(it).name } }

    // Remembered per context so children get the same lambda across recompositions.
    val toast: (String) -> Unit = remember(context) {
        { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }

    val scope = rememberCoroutineScope()
    // Built once per browser with the application context. It runs on this composition's scope,
    // which is cancelled when the screen leaves composition.
    val chat = remember(browser) { PageChat(context.applicationContext, browser, scope) }
    /// 网址一变就通知问答换页。
    LaunchedEffect(page?.url) { chat.onPage(page?.url) }
    /// 有 Activity 就挂在 Activity 上，否则退回 Application。
    val host = remember(browser, activity) { browser.newHost(activity ?: context.applicationContext) }
    /// 回到前台（ON_START）时通知宿主。
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A change to browser, host or lifecycle disposes the old effect, closing the old host, before
    // the new one opens.
    DisposableEffect(browser, host, lifecycle) {
        browser.openHost(host)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) browser.hostStarted(host)
        }
        lifecycle.addObserver(observer)
        onDispose {
            // The observer is removed before closeHost, so no ON_START can reach a host that is
            // already closed.
            lifecycle.removeObserver(observer)
            browser.closeHost(host, activity)
        }
    }
    /// 打开页面期间拦截系统返回。
    BackHandler(enabled = page != null) { browser.systemBack() }
    /// 通知以 toast 送达，送完标记已显示。
    LaunchedEffect(notice) { notice?.let { toast(it); browser.noticeShown() } }

    PageBackground {
        // Copied to a local val so the null check smart-casts; the delegated page property cannot
        // be smart-cast.
        val current = page
        if (current == null) {
            /// 退回起始页时收起更多面板。
            LaunchedEffect(Unit) { moreOpen = false }
            // submit, open and openFavorite return a message String or null; only a non-null
            // result is toasted.
            BrowserStart(
                favorites = favorites,
                recent = recent,
                face = face,
                onClose = onBack,
                onSubmit = { input -> browser.submit(input)?.let(toast) },
                onOpen = { url -> browser.open(url)?.let(toast) },
                onOpenFavorite = { site -> browser.openFavorite(site)?.let(toast) },
                onRemoveFavorite = { site ->
                    browser.favorites.remove(site.host)
                    toast(tr(R.string.browser_removed, face(site.host).name))
                },
                onEditFavorite = { toast(BROWSER_ADD_HINT) },
                onWipe = browser.recent::clear,
            )
        } else {
            // This can be null, and then the bar and sheet get no face, favorite stays false and
            // toggling favorites does nothing.
            val site = WebUrlPolicy.host(current.url)
            /// 登录页且对应站点尚未登录时显示登录横幅。
            val needsLogin =
                current.loginFor != null && !BrowserFavorites.loggedIn(registry, current.loginFor)
            Column(modifier = Modifier.fillMaxSize()) {
                BrowserPageBar(
                    page = current,
                    face = site?.let(face),
                    onBack = browser::back,
                    onSubmit = { input -> browser.submit(input)?.let(toast) },
                    onForward = browser::forward,
                    onReload = browser::reload,
                )
                // Closing the banner navigates back instead of hiding it.
                if (needsLogin) LoginBanner(desktop = current.desktop, onClose = browser::back)
                val mode = chat.mode
                // weight(1f) gives the web area whatever height the bar, banner, ask bar and
                // toolbar leave.
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // factory runs once per AndroidView instance and registers the new PageFrame
                    // with the host; onRelease detaches it. The selection callback dismisses the
                    // floating UI through done() before asking, and a null selection asks nothing.
                    AndroidView(
                        factory = { ctx ->
                            PageFrame(ctx, onFinish = chat::done) { done ->
                                /// 长按选段 → 读取 → 收浮层 → 问。
                                browser.readSelection { text -> done(); text?.let(chat::askAbout) }
                            }.also { browser.setContainer(host, it) }
                        },
                        modifier = Modifier.fillMaxSize().testTag("browser-page"),
                        onRelease = { browser.setContainer(host, null) },
                    )
                    /// 问答浮层用面貌名，没有就用网址。
                    val name = site?.let { face(it).name ?: current.url } ?: current.url
                    // Receives this BoxScope so the overlay can position itself over the page.
                    PageAskOverlay(this, chat, name, current.title)
                }
                // The ask bar only appears in Bar mode and never on login pages; imePadding keeps
                // it above the keyboard.
                if (mode == PageAskMode.Bar && current.loginFor == null)
                    PageAskBar(chat, Modifier.imePadding())
                BrowserToolbar(
                    page = current,
                    onBack = browser::back,
                    onForward = browser::forward,
                    onRefresh = browser::reload,
                    onShare = { share(context, current.url, current.title)?.let(toast) },
                    onMore = { moreOpen = true },
                )
            }
            if (moreOpen) {
                // Checked against the combined list, so built-in sites count as favorites too.
                val favorite = site != null && BrowserFavorites.contains(favorites, site)
                BrowserMoreSheet(
                    face = site?.let(face),
                    siteHost = site,
                    favorite = favorite,
                    desktop = current.desktop,
                    onDismiss = { moreOpen = false },
                    onClose = browser::closePage,
                    onCopy = {
                        /// 标题空就用网址作 ClipData 标签。
                        context.getSystemService(ClipboardManager::class.java)
                            ?.setPrimaryClip(ClipData.newPlainText(
                                current.title.ifBlank { current.url }, current.url))
                        toast(tr(R.string.browser_link_copied))
                    },
                    onOutside = { openOutside(context, current.url)?.let(toast) },
                    onToggleFavorite = {
                        if (site != null) {
                            // favorite was captured when the sheet composed, so each tap flips the
                            // state shown at that moment.
                            if (favorite) {
                                browser.favorites.remove(site); toast(tr(R.string.browser_unfavorited))
                            } else {
                                // add and remove take the bare host here, while the start grid
                                // removes by site.host.
                                browser.favorites.add(site); toast(tr(R.string.browser_favorited))
                            }
                        }
                    },
                    onTogglePlatform = {
                        browser.setDesktop(!current.desktop)
                        toast(
                            if (current.desktop) tr(R.string.browser_switched_mobile)
                            else tr(R.string.browser_switched_desktop)
                        )
                    },
                )
            }
        }
    }

    // Drawn after PageBackground so a page dialog overlays either branch; the answer goes straight
    // to answerDialog.
    dialog?.let { d -> PageDialogBox(d) { ok, text -> browser.answerDialog(ok, text) } }
}

/** 沿 ContextWrapper 链找到外层 Activity，找不到返回 null。 */
fun Context.findActivity(): Activity? {
    // Unwraps baseContext layer by layer, for example ContextThemeWrapper to Activity. It stops
    // with null at a context that is not a ContextWrapper.
    var cur: Context? = this
    while (cur != null) {
        if (cur is Activity) return cur
        cur = (cur as? ContextWrapper)?.baseContext
    }
    return null
}

/** 用系统分享面板分享网址；没有可分享的应用时返回提示文字。 */
private fun share(context: Context, url: String, title: String): String? {
    // The URL is the only shared text. Subject and title are added only for a non-blank title, so
    // a blank page title never becomes an empty subject.
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, url)
    if (title.isNotBlank()) {
        intent.putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TITLE, title)
    }
    return try {
        // A chooser with a null title uses the system default heading.
        context.startActivity(Intent.createChooser(intent, null))
        null
    } catch (_: ActivityNotFoundException) {
        // A failed launch is turned into a message for the caller to toast, not a thrown
        // exception.
        tr(R.string.browser_no_share_app)
    }
}

/// 在其他浏览器中打开；没有可用浏览器时返回提示文字。
private fun openOutside(context: Context, url: String): String? = try {
    // CATEGORY_BROWSABLE restricts the targets to apps that accept links. Uri.parse does not
    // validate, so a malformed URL surfaces only as a failed launch.
    context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
    )
    null
} catch (_: ActivityNotFoundException) {
    tr(R.string.browser_no_other_browser)
}

@Composable
private fun PageDialogBox(d: PageDialog, answer: (Boolean, String?) -> Unit) {
    // beforeunload dialogs relabel the buttons Leave and Stay, and use a leave question as the
    // title.
    val leave = d.kind == "beforeunload"
    // Keyed on the dialog, so each new prompt starts from its own default text, or empty when that
    // default is null.
    val input = remember(d) { mutableStateOf(d.defaultText.orEmpty()) }
    // Dismissing by tapping outside or pressing back answers false with no text, the same as the
    // cancel button.
    AlertDialog(
        onDismissRequest = { answer(false, null) },
        confirmButton = {
            TextButton(onClick = {
                answer(true, if (d.kind == "prompt") input.value else null)
            }) { Text(if (leave) tr(R.string.browser_leave) else tr(R.string.ok_yes)) }
        },
        dismissButton = if (d.kind == "alert") null else {
            { TextButton(onClick = { answer(false, null) }) { Text(if (leave) tr(R.string.browser_stay) else tr(R.string.cancel)) } }
        },
        title = {
            Text(
                if (leave) tr(R.string.browser_leave_q) else tr(R.string.browser_page_says)
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A blank message is skipped rather than shown as an empty line.
                if (d.message.isNotBlank()) Text(d.message)
                // Only beforeunload gets a fallback body when the page gives no message.
                if (leave && d.message.isBlank()) Text(tr(R.string.browser_leave_body))
                if (d.kind == "prompt") {
                    // Only prompt dialogs show a field, and only their confirm sends its text;
                    // alert has no dismiss button at all.
                    TextField(value = input.value, onValueChange = { input.value = it }, singleLine = true)
                }
            }
        },
    )
}
