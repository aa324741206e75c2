package com.pelberio.mika.ui

import android.content.Context
import android.graphics.Rect
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.browser.PageAskMode
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.i18n.tr
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** One question about the page and its answer; [answer] is null while the model works. */
data class PageTurn(val question: String, val answer: String? = null, val failed: Boolean = false)

/**
 * Questions about the open page, answered by the main model with the page's text. A new page
 * starts a new conversation.
 */
class PageChat(
    private val context: Context,
    private val browser: UserBrowser,
    private val scope: CoroutineScope,
) {
    /** Whether the conversation is open over the page or folded into the bar. */
    var mode by mutableStateOf(PageAskMode.Bar)
        private set

    /** The questions and answers so far, oldest first. */
    val turns = mutableStateListOf<PageTurn>()

    /** True while the model answers. */
    var busy by mutableStateOf(false)
        private set

    private var url: String? = null
    private var job: Job? = null

    /** The page changed to [url]: the old conversation ends. */
    fun onPage(url: String?) {
        if (url == this.url) return
        this.url = url
        job?.cancel()
        turns.clear()
        busy = false
        mode = PageAskMode.Bar
    }

    /** Opens the conversation over the page. */
    fun open() {
        mode = PageAskMode.Open
    }

    /** Folds the conversation back into the bar. */
    fun close() {
        mode = PageAskMode.Bar
    }

    /** The page's selection menu closed; with no answer on its way the conversation folds away. */
    fun done() {
        if (!busy) mode = PageAskMode.Bar
    }

    /** Asks about a [passage] the user selected. */
    fun askAbout(passage: String) = ask(tr(R.string.page_ask_about, passage.trim()))

    /** Asks [question] about the page. */
    fun ask(question: String) {
        val text = question.trim()
        if (text.isEmpty() || busy) return
        mode = PageAskMode.Open
        val earlier = turns.filter { it.answer != null && !it.failed }
        turns.add(PageTurn(text))
        busy = true
        job = scope.launch {
            val turn = try {
                PageTurn(text, answer(text, earlier))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                PageTurn(text, tr(R.string.page_ask_failed, e.message ?: e.javaClass.simpleName), failed = true)
            }
            val at = turns.indexOfLast { it.question == text && it.answer == null }
            if (at >= 0) turns[at] = turn
            busy = false
        }
    }

    private suspend fun answer(question: String, earlier: List<PageTurn>): String {
        val app = context.applicationContext as MikaApp
        val model = app.providers.modelFor(ModelRole.Main) ?: return tr(R.string.page_ask_no_model)
        val page = browser.page.value
        val text = browser.pageText().orEmpty()
        val system = buildString {
            append("You answer the user's questions about the web page they are reading, from the page text below. ")
            append("Say so when the page does not tell. Answer in the language of the question.\n\n")
            append("Title: ").append(page?.title.orEmpty()).append('\n')
            append("Address: ").append(page?.url.orEmpty()).append("\n\nPage text:\n").append(text)
        }
        val messages = earlier.flatMap { listOf(Message.user(it.question), Message.assistant(it.answer.orEmpty())) } +
            Message.user(question)
        return model.complete(system, messages).text.trim()
    }
}

/**
 * The frame the page's WebView sits in. It adds "Ask Mika" to the page's text selection menu:
 * choosing it calls [onAsk] with a function that closes the menu; [onFinish] runs whenever the
 * menu closes.
 */
class PageFrame(
    context: Context,
    private val onFinish: () -> Unit,
    private val onAsk: (done: () -> Unit) -> Unit,
) : FrameLayout(context) {
    override fun startActionModeForChild(originalView: View, callback: ActionMode.Callback, type: Int): ActionMode? =
        super.startActionModeForChild(originalView, AskCallback(callback), type)

    override fun startActionModeForChild(originalView: View, callback: ActionMode.Callback): ActionMode? =
        super.startActionModeForChild(originalView, AskCallback(callback))

    private inner class AskCallback(private val inner: ActionMode.Callback) : ActionMode.Callback2() {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val shown = inner.onCreateActionMode(mode, menu)
            menu.add(Menu.NONE, ASK_ID, 0, tr(R.string.page_ask_selection))
            return shown
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = inner.onPrepareActionMode(mode, menu)

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId != ASK_ID) return inner.onActionItemClicked(mode, item)
            onAsk { mode.finish() }
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            inner.onDestroyActionMode(mode)
            onFinish()
        }

        override fun onGetContentRect(mode: ActionMode, view: View, outRect: Rect) {
            // The floating menu sits where the page's own callback places it.
            if (inner is ActionMode.Callback2) inner.onGetContentRect(mode, view, outRect)
            else super.onGetContentRect(mode, view, outRect)
        }
    }

    private companion object {
        const val ASK_ID = 0x6d696b61
    }
}
