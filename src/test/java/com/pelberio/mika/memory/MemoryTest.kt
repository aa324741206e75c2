package com.pelberio.mika.memory

import android.webkit.CookieManager
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.cap.web.WebSites
import com.pelberio.mika.core.knowledge.AppKnowledgeDraft
import com.pelberio.mika.core.knowledge.AppKnowledgeStage.Archived
import com.pelberio.mika.core.knowledge.AppKnowledgeStage.Trial
import com.pelberio.mika.core.knowledge.AppKnowledgeStage.Verified
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.replay.FileRouteStore
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.ui.MemoryDataScreen
import com.pelberio.mika.ui.MemoryViewModel
import com.pelberio.mika.ui.WebSitesState
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.modelserver.ModelServer
import java.io.File

/** Memories, drafts, the agent's use of memories, web site logins and routes. */
@RunWith(RobolectricTestRunner::class)
class MemoryTest {
    @get:Rule val compose = createComposeRule()
    private val app = RuntimeEnvironment.getApplication() as MikaApp
    private val runtime = MemoryRuntime.of(app)
    private val scope = CoroutineScope(Dispatchers.Default)
    private val vm = MemoryViewModel(runtime, scope)
    private fun s(id: Int) = app.getString(id)
    private fun contents() = vm.ui.value.rows.map { it.content }

    @After fun stop() = scope.cancel()

    private fun show(routes: FileRouteStore? = null) = compose.setContent {
        MikaTheme {
            CompositionLocalProvider(LocalContext provides app) {
                val registry = WebSites.registry(app)
                val entries by registry.entries.collectAsState()
                MemoryDataScreen(
                    vm = vm,
                    webSites = WebSitesState(entries, {}, { WebSites.login(app).logout(it) }, { WebSites.logoutAll(app) }),
                    routesCount = routes?.count(),
                    onClearRoutes = { routes?.clear() },
                    onBack = {},
                )
            }
        }
    }

    @Test fun memoryIsAddedEditedSearchedForgottenAndUndoneOnTheScreen() {
        show()
        compose.onNodeWithTag("memory-add").performClick()
        compose.onNodeWithTag("kind-preference").performClick()
        compose.onNodeWithTag("memory-content").performTextInput("Likes green tea")
        compose.onNodeWithTag("memory-keywords").performTextInput("tea drinks")
        compose.onNodeWithTag("memory-save").performClick()
        compose.onNodeWithText("Likes green tea").performClick()
        compose.onNodeWithText(s(R.string.edit_it)).performClick()
        compose.onNodeWithTag("memory-content").performTextClearance()
        compose.onNodeWithTag("memory-content").performTextInput("Likes oolong tea")
        compose.onNodeWithTag("memory-save").performClick()
        compose.waitForIdle()
        val item = runtime.store.items.value.single()
        assertEquals(MemoryKind.preference to listOf("tea", "drinks"), item.kind to item.keywords)
        // The file holds it: a fresh store reads it back.
        assertEquals("Likes oolong tea", MemoryStore(File(app.filesDir, "memory/memories.json")).items.value.single().content)

        vm.add(MemoryKind.fact, "Lives in Lyon", emptyList())
        vm.search("DRINKS")
        assertEquals(listOf("Likes oolong tea"), contents())
        vm.search("")
        compose.onNodeWithText("Lives in Lyon").performClick()
        compose.onNodeWithText(s(R.string.confirm_delete)).performClick()
        compose.waitForIdle()
        assertEquals(listOf("Likes oolong tea"), contents())
        compose.onNodeWithText(s(R.string.memory_undo)).performClick()
        compose.waitForIdle()
        assertEquals(setOf("Likes oolong tea", "Lives in Lyon"), contents().toSet())
        assertFalse(vm.undo()) // an undo is used once
    }

    @Test fun clearingAllMemoryAsksTwiceAndCancelKeepsEverything() {
        vm.add(MemoryKind.fact, "Has a cat", emptyList())
        vm.clearAll()
        assertEquals(1, vm.ui.value.clearStage)
        vm.cancelClear()
        vm.clearAll(); vm.confirmClear()
        assertEquals(2 to listOf("Has a cat"), vm.ui.value.clearStage to contents())
        vm.clearAll()
        assertEquals(0 to emptyList<String>(), vm.ui.value.clearStage to contents())
    }

    @Test fun theAgentReadsMemoriesInUseAndTheRunShowsThem() = ModelServer().use { server ->
        runBlocking {
            val provider = app.providers.addProvider("Stand-in", ProviderConfig.Kind.OpenAiCompat, server.baseUrl, server.apiKey)
            app.providers.pick(ModelRole.Main, provider.id, "stand-in-chat")
        }
        runtime.store.add(MemoryKind.fact, "Name is Ada", emptyList()).let { runtime.store.setPinned(it.item.id, true) }
        runtime.store.add(MemoryKind.fact, "Drinks coffee black", listOf("coffee"))
        runtime.store.add(MemoryKind.fact, "Has a cat", emptyList())
        app.chat.send("order a coffee")
        val run = runBlocking { withTimeout(10_000) { app.taskState.runs.first { it.isNotEmpty() }.last() } }
        val done = runBlocking { withTimeout(10_000) { run.state.first { it is TaskState.Terminal } } } as TaskState.Succeeded
        val system = server.chats.last().toString()
        assertTrue(system.contains("Name is Ada") && system.contains("Drinks coffee black") && !system.contains("Has a cat"))
        compose.waitUntil(5_000) { app.chat.usedMemoryTexts(done.runId!!).isNotEmpty() }
        assertEquals(setOf("Name is Ada", "Drinks coffee black"), app.chat.usedMemoryTexts(done.runId!!).toSet())
        // With use switched off nothing goes in.
        vm.setUse(false)
        assertNull(runtime.block("order a coffee").message)
    }

    @Test fun draftsOfMemoriesSkillsAndAppKnowledgeAreApprovedOrRejected() {
        val old = runtime.store.add(MemoryKind.preference, "Likes tea", emptyList()).item
        assertTrue(runtime.learn(MemoryKind.preference, "Likes coffee now", emptyList(), "chat", replaces = old.id))
        assertEquals("Likes tea", vm.ui.value.pending.single().replaces)
        vm.approve(vm.ui.value.pending.single().id)
        assertEquals(listOf("Likes coffee now"), contents())
        runtime.learn(MemoryKind.fact, "Owns a bike", emptyList(), "chat")
        vm.reject(runtime.store.items.value.first { it.pending }.id)
        vm.setLearn(false)
        assertFalse(runtime.learn(MemoryKind.fact, "Ignored", emptyList(), "chat"))
        assertEquals(listOf("Likes coffee now"), contents())

        runtime.skills.putDraft("greet", "---\ndescription: Say hi\n---\nSay hi warmly")
        runtime.skills.putDraft("spam", "nope")
        vm.approveSkill("greet"); vm.rejectSkill("spam")
        assertEquals(listOf("greet") to emptyList<String>(), vm.ui.value.skills.let { u -> u.skills.map { it.name } to u.drafts.map { it.name } })

        val files = runtime.appKnowledge
        fun draft(id: String, revises: String? = null) = AppKnowledgeDraft(id, "Shop", "---\napp: Shop\n---\nTap $id", revises = revises, createdAt = id.last().code.toLong())
        assertFalse(files.putPending(draft("d3", revises = "gone"))) // stale on arrival
        assertTrue(files.putPending(draft("d1")))
        assertFalse(files.putPending(draft("d2"))) // one pending draft per app
        assertEquals(1, vm.ui.value.pendingCount)
        vm.approveAppKnowledge("d1")
        assertEquals(Trial, files.all().single { it.id == "d1" }.stage)
        assertEquals("Tap d1" to true, files.notes().getValue("Shop").let { it.text to it.trial })
        assertTrue(files.putPending(draft("d2", revises = "d1")))
        // Rejecting the trial leaves d2 revising nothing in use: it is archived and can't be approved.
        vm.rejectAppKnowledge("d1")
        vm.approveAppKnowledge("d2")
        assertEquals(s(R.string.memory_draft_stale), vm.ui.value.message)
        assertEquals(Archived, files.all().single { it.id == "d2" }.stage)
        assertTrue(files.putPending(draft("d4")))
        files.approve("d4")
        assertEquals(Trial, files.recordTrial("Shop", good = true)?.stage)
        assertEquals(Verified, files.recordTrial("Shop", good = true)?.stage)
        assertNull(files.recordTrial("Shop", good = false)) // only a trial takes results
        assertFalse(files.notes().getValue("Shop").trial)
    }

    @Test fun browserLoginIsListedAndLoggedOutAndRoutesAreCleared() {
        // The user logs in to GitHub in the in-app browser: its login page, then the site.
        val browser = UserBrowser.of(app)
        val view = browser.newHost(app).webView
        view.webViewClient.onPageStarted(view, "https://github.com/login", null)
        view.webViewClient.onPageStarted(view, "https://github.com/", null)
        CookieManager.getInstance().setCookie("https://github.com", "session=abc")
        val routes = FileRouteStore.shared(app)
        File(app.filesDir, "routes").apply { mkdirs() }.let { File(it, "a.json").writeText("{}"); File(it, "b.json").writeText("{}") }
        show(routes)

        compose.onNodeWithText(s(R.string.web_sites_title)).performClick()
        compose.onNodeWithText("GitHub").assertExists()
        compose.onNodeWithText(s(R.string.web_sites_logout)).performClick()
        compose.waitForIdle()
        assertNull(CookieManager.getInstance().getCookie("https://github.com"))
        assertFalse(WebSites.registry(app).entries.value.first { it.host == "github.com" }.loggedIn)
        compose.onNodeWithTag("page-back").performClick()

        compose.onNodeWithText(s(R.string.routes_title)).performClick()
        compose.onNodeWithTag("routes-clear").performClick()
        compose.onNodeWithText(s(R.string.routes_clear_body)).assertExists()
        compose.onAllNodesWithText(s(R.string.routes_clear_all)).onLast().performClick()
        assertEquals(0, routes.count())
    }
}
