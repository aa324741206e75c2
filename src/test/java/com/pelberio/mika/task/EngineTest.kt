/*
 * Runs the agent loop end to end under Robolectric. useModel registers ModelServer as an
 * OpenAI-compatible provider and picks it for ModelRole.Main. start launches a task through
 * TaskService, and its goals are written as a tool name followed by JSON arguments, which the
 * tests expect the server to call as that tool. A run's state is a flow: until waits up to 10 s
 * for the first state that a picker accepts, and end and waiting build on it. toolResult relies on
 * the final answer echoing the last tool result after a fixed prefix. Other tests call
 * RequestConfirmation directly, drive TaskRun with a hand-written ChatModel, and read RunStore's
 * records back through view models and the timeline screen.
 */
package com.pelberio.mika.task

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.general.RequestConfirmation
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.model.ToolCall
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Outcome
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.uistate.ScreenElement
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.UiContext
import com.pelberio.mika.core.uistate.UiSession
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.SpeedFlags
import com.pelberio.mika.ui.RunTimelineScreen
import com.pelberio.mika.ui.RunTimelineViewModel
import com.pelberio.mika.ui.SourceViewModel
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.modelserver.ModelServer

/** The agent loop's tools through TaskService and the model stand-in, and the run records. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    @get:Rule val compose = createComposeRule()
    private val app = RuntimeEnvironment.getApplication() as MikaApp
    /**
     * Each test gets its own server, and close shuts it after the test.
     */
    private val server = ModelServer()

    @After fun close() = server.close()

    /**
     * addProvider and pick run inside runBlocking; the tests pass a model name the server does not
     * know to make model calls fail.
     */
    private fun useModel(model: String = "stand-in-chat") = runBlocking {
        val provider = app.providers.addProvider("Stand-in", ProviderConfig.Kind.OpenAiCompat, server.baseUrl, server.apiKey)
        app.providers.pick(ModelRole.Main, provider.id, model)
    }

    /**
     * first suspends until pick returns non-null, and pick is then applied again to that state to
     * return its typed value; the !! holds because first returns only such a state. withTimeout
     * throws after 10 s if no state qualifies.
     */
    private fun <T> TaskRun.until(pick: (TaskState) -> T?): T = runBlocking { withTimeout(10_000) { state.first { pick(it) != null } }.let(pick)!! }
    private fun TaskRun.end() = until { it as? TaskState.Terminal }
    private fun TaskRun.waiting() = until { it as? TaskState.WaitingInput }

    /** The JSON the last tool call returned, as the stand-in echoes it in its answer. */
    private fun TaskRun.toolResult() =
        Json.parseToJsonElement((end() as TaskState.Succeeded).answer.removePrefix("Tool result: ")).jsonObject

    private fun start(goal: String) = TaskService.start(app, goal, "c1")

    /**
     * Only action and amount vary between tests; the target, content and app package stay fixed.
     */
    private fun confirm(action: String = "order", amount: String = "¥30") =
        start("""request_confirmation {"action":"$action","target":"Blue Cafe","content":"1 latte","amount":"$amount","app":"com.cafe"}""")

    @Test fun skillReadReturnsTheSkillAndAnUnknownNameIsTheToolsError() {
        useModel()
        // The skill is stored as a draft with front matter, then approved, and is read below under
        // the personal: prefix.
        MemoryRuntime.of(app).skills.run { putDraft("greet", "---\nname: greet\ndescription: How to greet\n---\nSay hi warmly"); approveDraft("greet") }
        MemoryRuntime.of(app).store.add(MemoryKind.preference, "Likes short replies")
        val read = start("""skill_read {"name":"personal:greet"}""")
        assertTrue(read.toolResult()["content"].toString().contains("Say hi warmly"))
        // The model is told the saved skills and, under one heading, the memories; the answer
        // drawn from the read has its run as source.
        val system = (server.chats.first()["messages"] as JsonArray).first().jsonObject["content"].toString()
        assertTrue(system, "- personal:greet: How to greet" in system)
        assertEquals(system, 1, Regex("about the user:").findAll(system).count())
        // A successful tool step makes the run's own key the answer's source.
        assertEquals(read.key, (read.end() as TaskState.Succeeded).sourceRunId)
        val unknown = start("""skill_read {"name":"nope"}""")
        // toString of a JSON string primitive keeps its quotes, hence the escaped expected value.
        assertEquals("\"skill_not_found\"", unknown.toolResult()["error"].toString())
        // A failed step and no step at all leave the answer without a source.
        assertEquals(null, (unknown.end() as TaskState.Succeeded).sourceRunId)
        assertEquals(null, (start("hello").end() as TaskState.Succeeded).sourceRunId)
    }

    @Test fun confirmationWaitsForTheUsersYesOrNo() {
        useModel()
        val run = confirm()
        val asked = run.waiting()
        assertEquals("Blue Cafe", asked.confirmation?.target)
        // The notification's yes button reaches the run through TaskService.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The first action is taken as yes, and savedIntent unwraps the Intent held by its
        // PendingIntent.
        val yes = shadowOf(posted.actions.first().actionIntent).savedIntent
        // The intent is delivered to a newly created TaskService through startCommand, the way the
        // system would deliver it on a tap.
        Robolectric.buildService(TaskService::class.java, Intent(yes)).create().startCommand(0, 1)
        assertEquals("true", run.toolResult()["approved"].toString())

        val declined = confirm()
        declined.waiting()
        // Passing the active ask's id ties the reply to the question the run is waiting on.
        declined.answer("no", {}, declined.activeAsk!!.askId)
        assertEquals("false", declined.toolResult()["approved"].toString())

        val cancelled = confirm()
        cancelled.waiting()
        TaskService.cancel(app, cancelled.key)
        assertEquals(TaskState.Cancelled, cancelled.end())
        // The cancelled run's stored summary also records the status as cancelled.
        assertEquals("cancelled", RunStore(app).summary(cancelled.key)?.status)
    }

    @Test fun theStepLimitAndParallelTasksSettingsReachTheRuns() {
        useModel()
        // A step limit of 1 with parallel tasks on; both settings are read by the runs started
        // afterwards.
        FeatureFlags.get(app).run { setTaskStepLimit(1); setSpeed(SpeedFlags(parallelTasks = true)) }
        val limited = start("""skill_read {"name":"nope"}""")
        assertTrue((limited.end() as TaskState.Succeeded).stepLimit) // one step, then one ask without tools
        assertEquals(2, RunStore(app).summary(limited.key)?.modelCalls)
        // At the default max of two, a second run works while the first waits for its answer.
        confirm().waiting(); confirm().waiting()
    }

    @Test fun payIsRefusedWithTheTakeoverHintAndAnAmountNeedsADigit() {
        useModel()
        // A pay action is refused with an error value instead of waiting for confirmation.
        assertEquals("\"payment_requires_takeover\"", confirm(action = "pay").toolResult()["error"].toString())
        val noDigit = confirm(amount = "thirty").toolResult()
        // An amount with no digit is refused, and the error names the field that failed.
        assertEquals("\"amount\"", noDigit["field"].toString())
    }

    @Test fun anOrderForATargetNotOnScreenIsRefused() = runBlocking {
        val screen = ScreenSnapshot("com.cafe", listOf(ScreenElement("Blue Cafe"), ScreenElement("Latte")))
        // The UiSession lambda returns the same snapshot every time, so the tool checks targets
        // against these two element texts only.
        val ctx = ToolContext(ui = UiContext(UiSession { screen }))
        fun args(target: String) = Args(buildJsonObject {
            put("action", "order"); put("target", target); put("content", "1 latte"); put("amount", "¥30"); put("app", "com.cafe")
        })
        // Red Bar is not among the visible texts, so the tool refuses; Blue Cafe is visible, so it
        // returns Outcome.Confirm.
        val refused = RequestConfirmation.execute(args("Red Bar"), ctx)
        assertEquals("\"confirmation_target_not_visible\"", refused.result["error"].toString())
        assertTrue(RequestConfirmation.execute(args("Blue Cafe"), ctx).outcome is Outcome.Confirm)
    }

    @Test fun modelErrorFailsWithTheRetestHintAndNoModelFailsAtOnce() {
        // Before useModel no provider exists, so the run fails as an environment problem without a
        // model call.
        val none = start("hello").end() as TaskState.Failed
        assertEquals(FailKind.Environment, none.kind)
        useModel("missing-model")
        val failed = start("hello").end() as TaskState.Failed
        assertEquals(FailKind.Model, failed.kind)
        // The reason ends with a hint that names the provider to test again.
        assertTrue(failed.reason, failed.reason.endsWith("Test Stand-in again in Settings › Models."))
    }

    @Test fun theSameCallOverAndOverIsCaughtByItsSignature() {
        // Collects the text of the latest tool message the model sees on each call.
        val results = mutableListOf<String>()
        // The model always calls skill_read with the name nope; only the call id and the reason
        // change, both taken from the message count.
        val model = object : ChatModel {
            override val name = "stuck"
            override val capabilities = Capabilities()
            override suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>): ModelReply {
                messages.lastOrNull { it.role == Message.Role.Tool }?.let { results += it.text }
                // Only the reason differs, which the signature leaves out.
                val args = buildJsonObject { put("name", "nope"); put("reason", "try ${messages.size}") }
                return ModelReply("", listOf(ToolCall("c${messages.size}", "skill_read", args)))
            }
        }
        // The run is built directly with RunDeps and a null store, with knownTools as its tool
        // set.
        val run = TaskRun("k-stuck", "loop", "c2", RunOrigin.Chat, Attendance.Present, null,
            RunDeps(model = { model }, tools = { knownTools() }, config = { com.pelberio.mika.core.tool.ToolConfig(MemoryRuntime.of(app).skills) }, store = null))
        app.taskState.launch(run)
        assertEquals(FailKind.Tool, (run.end() as TaskState.Failed).kind)
        // The first two tool results do not mention repeated_action, the third and fourth do, and
        // the run then fails with FailKind.Tool.
        assertEquals(listOf(false, false, true, true), results.map { it.contains("repeated_action") })
    }

    @Test fun aRunIsRecordedAndShownByTheTimelineSourceAndMetrics() {
        useModel()
        // The skill's text looks like an API key, so the recorded result should show it masked.
        MemoryRuntime.of(app).skills.run { putDraft("keys", "my key is sk-abcdefghijklmnop1234"); approveDraft("keys") }
        val run = start("""skill_read {"name":"keys"}""")
        run.end()
        val store = RunStore(app)
        val events = store.events(run.key)
        // Only the user goal and the assistant answer are message events; the tool step is
        // recorded as an Activity.
        assertEquals(listOf("user", "assistant"), events.filterIsInstance<RunEvent.Message>().map { it.role })
        val read = events.filterIsInstance<RunEvent.Activity>().single()
        assertTrue(read.result, "sk-abc" !in read.result && "[hidden]" in read.result)
        assertEquals(1, store.summary(run.key)?.toolCalls)
        assertEquals(1, store.metrics.totals().done)
        // The source list holds the run's single tool step, and the last argument is an identity
        // mapping.
        assertEquals("skill_read", SourceViewModel(store, run.key, null) { it }.ui.value.items.single().tool)

        // hasTaskRun false and no used memories make the view model show only what was recorded.
        val vm = RunTimelineViewModel(store, run.key, usedMemoryTexts = { emptyList() }, hasTaskRun = { false })
        assertEquals(events, vm.ui.value.events)
        // LocalContext is set to the app so the screen resolves its strings from it.
        compose.setContent { MikaTheme { CompositionLocalProvider(LocalContext provides app) { RunTimelineScreen(vm) {} } } }
        compose.onNodeWithText("Done").assertExists()
        // The timeline shows the tool step under its display label rather than as skill_read.
        compose.onNodeWithText("查看技能").assertExists()
    }
}
