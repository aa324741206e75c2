/*
 * Covers memories through MemoryViewModel over MemoryRuntime.of(app): editing them on
 * MemoryDataScreen, clearing, and approving or rejecting drafts of memories, skills and app
 * knowledge. It also covers how the agent uses memories, with a local ModelServer standing in as
 * the model. Tests drive the view model directly or tap the screen by test tag and by resource
 * strings. They then check the store, the files on disk, the request sent to the server, or the
 * web site registry and the route store. The view model works on a Default-dispatcher scope that
 * is cancelled after each test.
 */
package com.pelberio.mika.memory

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.*
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.cap.web.WebHandover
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
import com.pelberio.mika.ui.WebLoginActivity
import com.pelberio.mika.ui.WebSitesState
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.modelserver.ModelServer
import java.io.File

/** Memories, drafts, the agent's use of memories, web site logins and routes. */
@RunWith(RobolectricTestRunner::class)
class MemoryTest {
    @get:Rule val compose = createComposeRule()
    private val app = RuntimeEnvironment.getApplication() as MikaApp
    private val runtime = MemoryRuntime.of(app)
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * The view model runs its work on scope, which stop() cancels after each test.
     */
    private val vm = MemoryViewModel(runtime, scope)
    /**
     * Resolves string resources, so taps match whatever text the screen shows.
     */
    private fun s(id: Int) = app.getString(id)
    /**
     * Row contents in the view model's current list, which a search narrows.
     */
    private fun contents() = vm.ui.value.rows.map { it.content }

    @After fun stop() = scope.cancel()

    /**
     * With no route store, routesCount is null and clearing routes does nothing; the web sites
     * section is built from the registry's entries, collected as state, with callbacks to show a
     * login, log out one site, or log out all.
     */
    private fun show(routes: FileRouteStore? = null) = compose.setContent {
        MikaTheme {
            CompositionLocalProvider(LocalContext provides app) {
                val entries by WebSites.registry(app).entries.collectAsState()
                MemoryDataScreen(
                    vm = vm,
                    webSites = WebSitesState(entries, { WebHandover.showLogin(app, it) }, { WebSites.login(app).logout(it) }, { WebSites.logoutAll(app) }),
                    routesCount = routes?.count(),
                    onClearRoutes = { routes?.clear() },
                    onBack = {},
                )
            }
        }
    }

    private fun tag(t: String) = compose.onNodeWithTag(t)
    private fun text(id: Int) = compose.onNodeWithText(s(id))

    @Test fun memoryIsAddedEditedSearchedForgottenAndUndoneOnTheScreen() {
        show()
        tag("memory-add").performClick()
        tag("kind-preference").performClick()
        tag("memory-content").performTextInput("Likes green tea")
        tag("memory-keywords").performTextInput("drinks")
        tag("memory-save").performClick()
        compose.onNodeWithText("Likes green tea").performClick()
        text(R.string.edit_it).performClick()
        tag("memory-content").performTextClearance()
        tag("memory-content").performTextInput("Likes oolong tea")
        tag("memory-save").performClick()
        compose.waitForIdle()
        val item = runtime.store.items.value.single()
        // Editing changed only the content; the kind and keyword chosen when the memory was added
        // are kept.
        assertEquals(MemoryKind.preference to listOf("drinks"), item.kind to item.keywords)
        // The file holds it: a fresh store reads it back.
        assertEquals(item, MemoryStore(File(app.filesDir, "memory/memories.json")).items.value.single())

        vm.add(MemoryKind.fact, "Lives in Lyon", emptyList())
        // Upper-case "DRINKS" finds the memory only through its keyword, so search ignores case
        // and covers keywords.
        vm.search("DRINKS")
        assertEquals(listOf("Likes oolong tea"), contents())
        // An empty query brings back every row, so the new fact can be tapped.
        vm.search("")
        compose.onNodeWithText("Lives in Lyon").performClick()
        text(R.string.confirm_delete).performClick()
        compose.waitForIdle()
        assertEquals(listOf("Likes oolong tea"), contents())
        text(R.string.memory_undo).performClick()
        compose.waitForIdle()
        // Undo restores the forgotten memory; the order is not checked, hence the set.
        assertEquals(setOf("Likes oolong tea", "Lives in Lyon"), contents().toSet())
    }

    /**
     * Trace: clearAll then cancelClear backs out; a second clearAll then confirmClear reaches
     * stage 2 with the memory still there; only the third clearAll empties the store and resets
     * the stage to 0.
     */
    @Test fun clearingAllMemoryAsksTwiceAndCancelKeepsEverything() {
        vm.add(MemoryKind.fact, "Has a cat", emptyList())
        vm.clearAll(); vm.cancelClear()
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
        // A pinned memory with no keywords, a memory whose keyword "coffee" matches the goal, and
        // one that is neither, which must stay out of the prompt.
        runtime.store.add(MemoryKind.fact, "Name is Ada", emptyList()).let { runtime.store.setPinned(it.item.id, true) }
        runtime.store.add(MemoryKind.fact, "Drinks coffee black", listOf("coffee"))
        runtime.store.add(MemoryKind.fact, "Has a cat", emptyList())
        app.chat.send("order a coffee")
        // Waits for the run list to be non-empty and takes the newest run.
        val run = runBlocking { withTimeout(10_000) { app.taskState.runs.first { it.isNotEmpty() }.last() } }
        // The cast to Succeeded fails the test if the run ended any other way.
        val id = (runBlocking { withTimeout(10_000) { run.state.first { it is TaskState.Terminal } } } as TaskState.Succeeded).runId!!
        // The whole last request body as text, so any mention of a memory in it can be found.
        val system = server.chats.last().toString()
        assertTrue(system.contains("Name is Ada") && system.contains("Drinks coffee black") && !system.contains("Has a cat"))
        // The memories used are tied to the run id only after the run, so they are polled.
        compose.waitUntil(5_000) { app.chat.usedMemoryTexts(id).isNotEmpty() }
        assertEquals(setOf("Name is Ada", "Drinks coffee black"), app.chat.usedMemoryTexts(id).toSet())
        // With use switched off nothing goes in.
        vm.setUse(false)
        // With use switched off, block() yields no message for the same goal.
        assertNull(runtime.block("order a coffee").message)
    }

    @Test fun draftsOfMemoriesSkillsAndAppKnowledgeAreApprovedOrRejected() {
        val old = runtime.store.add(MemoryKind.preference, "Likes tea", emptyList()).item
        // Learning with replaces makes a pending draft that names the memory it would replace.
        runtime.learn(MemoryKind.preference, "Likes coffee now", emptyList(), "chat", replaces = old.id)
        runtime.learn(MemoryKind.fact, "Owns a bike", emptyList(), "chat")
        runtime.skills.putDraft("greet", "Say hi warmly")
        runtime.skills.putDraft("spam", "nope")
        vm.select(com.pelberio.mika.ui.Segment.Pending)
        // Four pending: two memory drafts and two skill drafts.
        assertEquals(4, vm.ui.value.pendingCount)
        assertEquals("Likes tea", vm.ui.value.pending.first().replaces)
        // Approving the replacement removes "Likes tea", and rejecting the remaining draft drops
        // "Owns a bike", which leaves only "Likes coffee now".
        vm.approve(vm.ui.value.pending.first().id)
        vm.reject(vm.ui.value.pending.single().id)
        vm.approveSkill("greet"); vm.rejectSkill("spam")
        assertEquals(listOf("Likes coffee now"), contents())
        assertEquals(listOf("greet") to 0, vm.ui.value.skills.let { u -> u.skills.map { it.name } to u.drafts.size })

        val files = runtime.appKnowledge
        // createdAt is the character code of the id's last digit, so higher-numbered drafts count
        // as newer; the body has front matter naming the app, then "Tap <id>".
        fun draft(id: String, revises: String? = null) = AppKnowledgeDraft(id, "Shop", "---\napp: Shop\n---\nTap $id", revises = revises, createdAt = id.last().code.toLong())
        assertFalse(files.putPending(draft("d3", revises = "gone"))) // stale on arrival
        assertTrue(files.putPending(draft("d1")))
        assertFalse(files.putPending(draft("d2"))) // one pending draft per app
        vm.approveAppKnowledge("d1")
        // The approved note is the body after the front matter, and it starts out on trial.
        assertEquals("Tap d1" to true, files.notes().getValue("Shop").let { it.text to it.trial })
        // With d1 approved there is no pending draft for Shop, so a revision of d1 is accepted.
        assertTrue(files.putPending(draft("d2", revises = "d1")))
        // Rejecting the trial leaves d2 revising nothing in use: it is archived and can't be approved.
        vm.rejectAppKnowledge("d1")
        vm.approveAppKnowledge("d2")
        assertEquals(s(R.string.memory_draft_stale), vm.ui.value.message)
        assertEquals(Archived, files.all().single { it.id == "d2" }.stage)
        // A fresh draft is approved to start a new trial; one good result keeps it on Trial, and a
        // second makes it Verified.
        files.putPending(draft("d4")); files.approve("d4")
        assertEquals(Trial, files.recordTrial("Shop", good = true)?.stage)
        assertEquals(Verified, files.recordTrial("Shop", good = true)?.stage)
        assertNull(files.recordTrial("Shop", good = false)) // only a trial takes results
    }

    @Test fun browserLoginIsListedAndLoggedOutAndRoutesAreCleared() {
        // Logging in to GitHub in the in-app browser: its login page, then the site.
        val browser = UserBrowser.of(app)
        val view = browser.newHost(app).webView
        // A visit to the site's login page followed by the site root is what makes the registry
        // list the host as logged in.
        view.webViewClient.onPageStarted(view, "https://github.com/login", null)
        view.webViewClient.onPageStarted(view, "https://github.com/", null)
        val routes = FileRouteStore.shared(app)
        // One route file on disk, so the count is non-zero before clearing.
        File(app.filesDir, "routes").apply { mkdirs() }.let { File(it, "a.json").writeText("{}") }
        show(routes)

        text(R.string.web_sites_title).performClick()
        // Opening a site hands its page to the user in the browser's own screen.
        compose.onNodeWithText("GitHub").performClick()
        // Opening a site starts WebLoginActivity.
        assertEquals(WebLoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        text(R.string.web_sites_logout).performClick()
        compose.waitForIdle()
        // Logging out from the screen clears loggedIn for that host in the registry.
        assertFalse(WebSites.registry(app).entries.value.first { it.host == "github.com" }.loggedIn)
        tag("page-back").performClick()

        text(R.string.routes_title).performClick()
        tag("routes-clear").performClick()
        // The text matches more than one node, and the last one is tapped to confirm.
        compose.onAllNodesWithText(s(R.string.routes_clear_all)).onLast().performClick()
        assertEquals(0, routes.count())
    }
}
