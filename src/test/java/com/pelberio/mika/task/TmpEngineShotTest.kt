package com.pelberio.mika.task

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.model.*
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.ui.ScreensScreen
import com.pelberio.mika.ui.SourceScreen
import com.pelberio.mika.ui.SourceViewModel
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.awaitCancellation
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TmpEngineShotTest {
    @get:Rule val compose = createComposeRule()
    private val app = RuntimeEnvironment.getApplication() as MikaApp

    @Test fun screens() {
        val model = object : ChatModel {
            override val name = "slow"; override val capabilities = Capabilities()
            override suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>): ModelReply = awaitCancellation()
        }
        val run = TaskRun("k1", "tidy my photos", "conv1", RunOrigin.Chat, Attendance.Present, null, RunDeps(model = { model }, tools = { emptyList() }, store = null))
        app.taskState.launch(run)
        var opened: String? = null
        compose.setContent { MikaTheme { CompositionLocalProvider(LocalContext provides app) { ScreensScreen(app.taskState, {}, { opened = it }) } } }
        compose.waitUntil(5000) { runCatching { compose.onNodeWithText("tidy my photos").assertExists() }.isSuccess }
        compose.onNodeWithText("Thinking", substring = true).assertExists()
        compose.onNodeWithText("tidy my photos").performClick()
        assertEquals("conv1", opened)
        app.taskState.cancel("k1")
        compose.waitUntil(5000) { runCatching { compose.onNodeWithText("No task is running.").assertExists() }.isSuccess }
    }

    @Test fun source() {
        val vm = SourceViewModel(RunStore(app), null, "fallback answer text") { it }
        compose.setContent { MikaTheme { CompositionLocalProvider(LocalContext provides app) { SourceScreen(vm) {} } } }
        compose.onNodeWithText("fallback answer text").assertExists()
        compose.onNodeWithText("Source").assertExists()
    }
}
