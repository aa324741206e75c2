/*
 * Exercises the chat end to end under Robolectric, using the app's own MikaApp objects and a local
 * ModelServer whose replies echo the goal as "You said: ...". Most tests render ChatScreen,
 * ChatWithDrawer or PlansScreen with Compose and act through test tags and visible text. Others
 * drive app.chat, app.taskState and app.conversations directly. Each test then checks what
 * ConversationStore, RunStore or the server recorded. The server is reached by adding it as an
 * OpenAI-compatible provider and picking it for the Main role. Runs finish on other threads, so
 * results are polled with waitUntil rather than read at once.
 */
package com.pelberio.mika.chat

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.agent.GateReason
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.risk.IrrevAction
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.task.RunDeps
import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.ui.ChatCopy
import com.pelberio.mika.ui.ChatScreen
import com.pelberio.mika.ui.ChatWithDrawer
import com.pelberio.mika.ui.ComposerMode
import com.pelberio.mika.ui.Exchange
import com.pelberio.mika.ui.ExchangeStatus
import com.pelberio.mika.ui.Fix
import com.pelberio.mika.ui.PlansScreen
import com.pelberio.mika.ui.composerMode
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.modelserver.ModelServer

/** The chat: goals run to answers, the no-model notice, the drawer, steer and cancel, reopening. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val compose = createComposeRule()
    /**
     * The Robolectric application cast to MikaApp; chat, providers, conversations and taskState
     * all hang off it, so tests act on the same objects the screens read.
     */
    private val app = RuntimeEnvironment.getApplication() as MikaApp
    /**
     * A new server per test instance, closed after each test by close().
     */
    private val server = ModelServer()
    /**
     * A one-time snapshot of the system status, read through .value rather than observed; it feeds
     * both Prerequisites.check and ChatScreen.
     */
    private val status = SystemStatus.observe(app).status.value

    @After fun close() = server.close()

    /**
     * hasModel only goes into Prerequisites.check, so it decides whether the no-model notice shows
     * and send is enabled, whether or not a provider was picked; the callbacks default to no-ops
     * and tests pass their own to capture what the screen reports.
     */
    private fun showChat(hasModel: Boolean, onFix: (Fix) -> Unit = {}, onOpenRun: (String) -> Unit = {}) =
        compose.setContent {
            MikaTheme {
                // Composables that read LocalContext get MikaApp itself rather than a plain
                // context.
                CompositionLocalProvider(LocalContext provides app) {
                    ChatScreen(
                        chat = app.chat,
                        check = Prerequisites.check(status, hasModel),
                        status = status,
                        phoneSetupNeeded = false,
                        onFix = onFix,
                        onOpenDrawer = {},
                        onOpenUrl = {},
                        onOpenRun = onOpenRun,
                        onOpenSource = { _, _ -> },
                    )
                }
            }
        }

    /**
     * Polls the predicate for up to ten seconds; waitUntil throws on timeout, which fails the
     * test.
     */
    private fun waitFor(what: () -> Boolean) = compose.waitUntil(10_000) { what() }

    /**
     * Registers the server as an OpenAiCompat provider with its URL and key, then picks that
     * provider and model for ModelRole.Main; runBlocking makes both calls finish before the test
     * goes on.
     */
    private fun useModel() = runBlocking {
        val provider = app.providers.addProvider("Stand-in", ProviderConfig.Kind.OpenAiCompat, server.baseUrl, server.apiKey)
        app.providers.pick(ModelRole.Main, provider.id, "stand-in-chat")
    }

    /**
     * Types into the composer and taps send, which only works when the screen was shown with
     * hasModel = true.
     */
    private fun send(goal: String) {
        compose.onNodeWithTag("chat-input").performTextInput(goal)
        compose.onNodeWithTag("chat-send").performClick()
    }

    @Test fun goalRunsToAnswerUnderItAndTheConversationSurvivesRestart() {
        useModel()
        var opened: String? = null
        showChat(hasModel = true, onOpenRun = { opened = it })

        send("plan my day")
        // The server's echoed reply under the goal shows that the run reached an answer.
        waitFor { compose.onAllNodesWithText("You said: plan my day").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Open run").performClick()

        // The first send gives the open conversation an id, so id is not null here.
        val id = app.chat.open.value.id!!
        // single() also checks that exactly one turn was recorded for the one goal.
        val turn = app.conversations.turns(id).single()
        assertEquals(turn.runId, opened)
        assertEquals(ConversationStore.STATUS_DONE, turn.status)
        // A store read anew from its file is the app after a restart.
        val restarted = ConversationStore(app)
        assertEquals(id, restarted.currentChat().id)
        assertEquals(listOf(id), restarted.list())
        // With no title set, the conversation is titled by its first goal.
        assertEquals("plan my day", restarted.title(id))
        assertEquals("You said: plan my day", restarted.turns(id).single().outcome)
    }

    /**
     * With hasModel = false the notice shows, send stays disabled, and its button reports
     * Fix.AddModel exactly once.
     */
    @Test fun withoutMainModelTheChatSaysSoAndOffersTheFix() {
        val fixes = mutableListOf<Fix>()
        showChat(hasModel = false, onFix = { fixes += it })
        compose.onNodeWithTag("chat-no-model").assertExists()
        compose.onNodeWithTag("chat-send").assertIsNotEnabled()
        compose.onNodeWithText("Add a model").performClick()
        assertEquals(listOf(Fix.AddModel), fixes)
    }

    @Test fun drawerListsTitlesOpensNewAndReopens() {
        val store = app.conversations
        // The goal text carries a quote block and an attached-page line around "book a table"; the
        // drawer is later tapped by "book a table" alone, so the shown title must leave those
        // parts out.
        store.record("c1", ConversationStore.Turn("k1", "<quote>earlier</quote>\nbook a table\n[Attached page: Menu | https://x.test]"))
        store.record("c2", ConversationStore.Turn("k2", "call mum"))
        var reopened = false
        val opened = mutableListOf<String>()
        // Each drawer destination callback appends its name to opened; !reopened is read when the
        // content is set, so it is true and the drawer is asked to reopen, and the next callback
        // reports that.
        compose.setContent {
            MikaTheme {
                CompositionLocalProvider(LocalContext provides app) {
                    ChatWithDrawer(
                        app.chat, Prerequisites.check(status, true), true,
                        { store.list() }, store.changes, { store.title(it) },
                        { opened += "plans" }, { opened += "memory" }, { opened += "browser" },
                        { opened += "screens" }, { opened += "settings" }, { opened += "about" },
                        true, !reopened, { reopened = true },
                    ) { openDrawer -> Button(openDrawer) { Text("menu") } }
                }
            }
        }
        // Back came down from a drawer screen: the drawer is open again and the request cleared.
        waitFor { reopened }
        compose.onNodeWithText("book a table").performClick()
        assertEquals("c1", app.chat.open.value.id)

        // Taken before "new" is tapped, so a changed token proves a fresh selection was made.
        val token = store.selectionToken()
        compose.onNodeWithText("menu").performClick()
        compose.onNodeWithTag("drawer-new").performClick()
        assertNull(app.chat.open.value.id)
        assertNotEquals(token, store.selectionToken())

        // The drawer is opened with "menu" before each entry; only the Plans and About entries are
        // tapped, so opened holds just those two, in tap order.
        compose.onNodeWithText("menu").performClick()
        compose.onNodeWithText("Plans").performClick()
        compose.onNodeWithText("menu").performClick()
        compose.onNodeWithTag("drawer-about").performClick()
        assertEquals(listOf("plans", "about"), opened)
    }

    /**
     * A recorded turn shows on the plans screen by its goal text, and tapping it reports its
     * conversation id.
     */
    @Test fun plansListRecordedGoalsAndOpenTheirConversation() {
        app.conversations.record("c9", ConversationStore.Turn("k9", "renew passport", status = ConversationStore.STATUS_DONE))
        var opened: String? = null
        compose.setContent {
            MikaTheme { CompositionLocalProvider(LocalContext provides app) { PlansScreen(app, {}, { opened = it }) } }
        }
        compose.onNodeWithText("renew passport").performClick()
        assertEquals("c9", opened)
    }

    @Test fun heldGoalIsResumedThenSteeredAndCancelled() {
        // complete() suspends until cancelled, so the run never ends by itself and can only finish
        // through cancel().
        val model = object : ChatModel {
            override val name = "never answers"
            override val capabilities = Capabilities()
            override suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>): ModelReply =
                awaitCancellation()
        }
        val run = TaskRun("k-slow", "tidy my photos", "slow", RunOrigin.Chat, Attendance.Present, null,
            RunDeps(model = { model }, tools = { emptyList() }, store = null))
        // The conversation "slow" is opened first so the exchanges read below come from this run's
        // conversation.
        app.chat.openConversation("slow")
        // The user is on the page: the gate holds the run until the chat resumes it.
        run.gate.onUserOnPage()
        app.taskState.launch(run)
        // The gate's hold shows as a resumable Paused status, the mapping that statusOf checks in
        // the last test.
        waitFor { (app.chat.exchanges.value.singleOrNull()?.status as? ExchangeStatus.Paused)?.resumable == true }
        app.chat.resume()
        waitFor { app.chat.exchanges.value.single().status == ExchangeStatus.Working }

        // A send while the run is working is taken as a steer on the run, not as a new goal.
        app.chat.send("only this year")
        assertEquals(listOf("only this year"), run.steers.value.map { it.text })
        app.chat.cancel()
        waitFor { app.chat.exchanges.value.single().status == ExchangeStatus.Cancelled }
        // The turn is recorded by the chat's watch of the run, a moment after the run ends.
        waitFor { app.conversations.turns("slow").single().status == ConversationStore.STATUS_CANCELLED }
        // The steer is kept with the recorded turn as well as on the run.
        assertEquals(listOf("only this year"), app.conversations.turns("slow").single().steers)
    }

    @Test fun stopDuringAHeldModelReplyEndsTheRunAtOnceAsCancelled() {
        useModel()
        // The server holds its reply far longer than the one-second wait below, so only a stop
        // that does not wait for the reply can pass.
        server.replyDelayMs = 20_000
        showChat(hasModel = true)
        send("plan my day")
        // Both conditions together mean the request reached the server and the run is inside the
        // model call.
        waitFor { server.chats.isNotEmpty() && compose.onAllNodesWithTag("chat-stop").fetchSemanticsNodes().isNotEmpty() }
        // The run just started by send is the last one in the list.
        val run = app.taskState.runs.value.last()
        compose.onNodeWithTag("chat-stop").performClick()
        compose.waitUntil(1_000) { app.conversations.turns(run.conversationId).single().status == ConversationStore.STATUS_CANCELLED }
        assertEquals(TaskState.Cancelled, run.state.value)
        // The run's stored summary also ends as "cancelled", not just its live state.
        assertEquals("cancelled", RunStore(app).summary(run.key)?.status)
    }

    @Test fun aFollowUpGoalGoesAfterTheEarlierGoalAndItsAnswer() {
        useModel()
        showChat(hasModel = true)
        // Waits until the open conversation holds exactly the given number of turns with
        // STATUS_DONE.
        fun done(turns: Int) = waitFor {
            app.chat.open.value.id?.let { id -> app.conversations.turns(id).count { it.status == ConversationStore.STATUS_DONE } } == turns
        }
        send("Plan a picnic for Saturday")
        done(1)
        send("Also suggest three sandwich fillings")
        done(2)
        // drop(1) leaves out the first message of the request body, and each remaining message is
        // flattened to "role: content" for comparison.
        fun sent(request: Int) = (server.chats[request]["messages"] as JsonArray).drop(1)
            .map { it.jsonObject.let { m -> m["role"]!!.jsonPrimitive.content + ": " + m["content"]!!.jsonPrimitive.content } }
        // A new conversation starts empty; the second goal follows the first and its answer.
        assertEquals(listOf("user: Plan a picnic for Saturday"), sent(0))
        // The second request replays the first goal and its echoed answer before the new goal, in
        // that order.
        assertEquals(
            listOf("user: Plan a picnic for Saturday", "assistant: You said: Plan a picnic for Saturday", "user: Also suggest three sandwich fillings"),
            sent(1),
        )
    }

    @Test fun statesComposerModesAndTitlesAsTheChatShowsThem() {
        // statusOf maps a held TaskState to what the chat shows, keyed on the GateReason code and
        // its flags.
        fun held(reason: GateReason) = CurrentChat.statusOf(TaskState.Held(reason))
        assertEquals(ExchangeStatus.WaitingUnlock, held(GateReason("waiting_unlock")))
        assertTrue(held(GateReason("queued", "wait", queued = true)) is ExchangeStatus.Queued)
        assertTrue(held(GateReason("waiting_user", "log in")) is ExchangeStatus.NeedsTakeover)
        // Paused keeps the reason's message and its resumable flag.
        assertEquals(ExchangeStatus.Paused("moved", true), held(GateReason("paused", "moved", resumable = true)))

        // A WaitingInput that carries a confirmation becomes NeedsConfirmation, while a plain
        // question still puts the composer in Answer mode.
        val confirm = ConfirmationRequest(IrrevAction.order, target = "shop", content = "tea", amount = "5", app = "shop")
        val asks = CurrentChat.statusOf(TaskState.WaitingInput("ok?", confirmation = confirm))
        assertTrue(asks is ExchangeStatus.NeedsConfirmation)
        assertEquals(ComposerMode.Answer, composerMode(asks))
        assertEquals(ComposerMode.Answer, composerMode(CurrentChat.statusOf(TaskState.WaitingInput("which?"))))
        assertEquals(ComposerMode.Busy, composerMode(CurrentChat.statusOf(TaskState.Running(1, "x"))))
        // Terminal states and the absence of any status both leave the composer Idle.
        assertEquals(ComposerMode.Idle, composerMode(CurrentChat.statusOf(TaskState.Cancelled)))
        assertEquals(ComposerMode.Idle, composerMode(null))

        // The title skips the first exchange, whose text is empty, then drops the bracketed marker
        // lines and the blank line and trims the first line left: "  send the file  " becomes
        // "send the file", and "second line" is ignored.
        val marked = "[Screen: Maps]\n[Attachment: a.pdf]\n\n  send the file  \nsecond line"
        assertEquals("send the file", ChatCopy.title(listOf(Exchange("", ExchangeStatus.Done), Exchange(marked, ExchangeStatus.Done))))
    }
}
