/*
 * Drives the model setup screens through Compose UI tests under Robolectric, using the MikaApp
 * application object so each screen reads and writes the app's own provider, usage, speech and
 * account stores. Nodes are reached by test tag through tag(), which waits for a node to appear
 * and scrolls it into view before returning it. addProvider() fills the URL and key fields the
 * same way on the onboarding step and on the models screen. Screens shown with show() get the
 * theme and the app as LocalContext, while the onboarding test hosts a full MainActivity.
 * ModelServer and KelvinRelay answer the HTTP side, and the account is signed out after every
 * test.
 */
package com.pelberio.mika.models

import androidx.activity.compose.ActivityHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createComposeRule
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.ModelsScreen
import com.pelberio.mika.ui.SpeechModelScreen
import com.pelberio.mika.ui.UsageScreen
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.voice.SpeechChoice
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.kelvin.KelvinRelay
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.modelserver.ModelServer

/** The model screens as the user works them, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class ModelScreensTest {
    @get:Rule val compose = createComposeRule()
    private val server = ModelServer()
    private val app = RuntimeEnvironment.getApplication() as MikaApp

    @After fun close() {
        server.close()
        // The account store is process-wide: a test that fails signed in must not carry it into the next.
        app.kelvinAccount.signOut()
    }

    private fun tag(tag: String): SemanticsNodeInteraction {
        // Waits up to five seconds because a node may appear only after asynchronous work
        // completes; a missing node fails the wait with a timeout.
        compose.waitUntil(5_000) { exists(tag) }
        // Nodes below the fold of a scrolling page take no clicks until scrolled to.
        return compose.onNodeWithTag(tag).performScrollTo()
    }

    /**
     * Counts matches instead of asserting on them, so it can be polled inside waitUntil without
     * throwing while the node is absent.
     */
    private fun exists(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    private fun show(content: @Composable () -> Unit) = compose.setContent {
        // LocalContext is overridden with the app, so screens that read strings or services from
        // the context get the MikaApp instance.
        MikaTheme { CompositionLocalProvider(LocalContext provides app) { content() } }
    }

    private fun addProvider(key: String) {
        // performTextReplacement clears whatever the field held, so a second addProvider call with
        // a different key leaves only the new key.
        tag("provider-url").performTextReplacement(server.baseUrl)
        tag("provider-key").performTextReplacement(key)
        tag("provider-add").performClick()
    }

    /** Onboarding's model step from MainActivity: a bad key shows the provider's error, a good one lists models to pick. */
    @Test fun onboardingAddsProviderAndPicksMainModel() {
        // setup() moves the activity through create, start and resume before the compose rule
        // hosts it.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.setContent { ActivityHost(activity) }
        compose.waitUntil(5_000) { exists("welcome-continue") }
        compose.onNodeWithTag("welcome-continue").performClick()
        // With the wrong key the server replies with its Incorrect API key error, and the screen
        // shows that text under provider-add-error.
        addProvider("sk-wrong")
        tag("provider-add-error").assertExists()
        compose.onNodeWithText("Incorrect API key", substring = true).assertExists()
        // The URL field already holds the server address; only the key changes on the second try.
        addProvider(server.apiKey)
        tag("model-main-stand-in-chat").performClick()
        // waitForIdle lets the click's effects settle before the store is read.
        compose.waitForIdle()
        assertEquals("stand-in-chat", app.providers.configFor(ModelRole.Main)!!.model)
        compose.onNodeWithTag("model-setup-done").performClick()
        compose.waitForIdle()
        // Pressing done removes the model step from the screen.
        compose.onNodeWithTag("model-setup-done").assertDoesNotExist()
    }

    /** The models screen picks main and vision, and opens the speech and usage pages. */
    @Test fun modelsScreenPicksRolesAndOpensSpeechAndUsage() {
        // Both navigation callbacks append to this string, so a single assertion checks that each
        // fired and in which order.
        var opened = ""
        show { ModelsScreen(app.providers, {}, { opened += "speech " }, { opened += "usage" }) }
        tag("kelvin-account-card").assertExists()
        addProvider(server.apiKey)
        tag("model-main-stand-in-chat").performClick()
        tag("model-vision-stand-in-vision").performClick()
        // Marks the main model as able to see images, which the store reports below as
        // capabilities.vision.
        tag("model-sees-images").performClick()
        compose.waitForIdle()
        val store = app.providers
        assertEquals("stand-in-vision", store.configFor(ModelRole.Vision)!!.model)
        assertTrue(store.configFor(ModelRole.Main)!!.capabilities.vision)
        // The picks are what the next start reads.
        assertEquals("stand-in-chat", ProviderStore(app).configFor(ModelRole.Main)!!.model)
        tag("models-speech").performClick()
        tag("models-usage").performClick()
        assertEquals("speech usage", opened)
    }

    /** A chat counts for its provider, and the usage page shows it. */
    @Test fun usageScreenShowsCountedChats() {
        val store = app.providers
        val provider = runBlocking {
            // Adding, picking and one complete() call all go through the store with no UI, so the
            // usage page has a counted request to show for this provider.
            store.addProvider("Stand-in", ProviderConfig.Kind.OpenAiCompat, server.baseUrl, server.apiKey).also {
                store.pick(ModelRole.Main, it.id, "stand-in-chat")
                store.modelFor()!!.complete("", listOf(Message.user("count this chat")))
            }
        }
        show { UsageScreen(app.usage, store.providers, {}) }
        // Rows are tagged with the provider's generated id, so the tag is built from the config
        // returned by addProvider.
        tag("usage-${provider.id}").assertExists()
        compose.onNodeWithText("1 requests", substring = true).assertExists()
    }

    /** Speech picks: a provider's transcription model, then Doubao saved and removed. */
    @Test fun speechScreenSavesAndClearsPicks() {
        val store = app.providers
        runBlocking { store.addProvider("Stand-in", ProviderConfig.Kind.OpenAiCompat, server.baseUrl, server.apiKey) }
        show { SpeechModelScreen(store, {}) }
        // Picking a provider's transcription model sets the speech choice. That update can land
        // after the click, hence the wait on choice.value.
        tag("speech-model-stand-in-transcribe").performClick()
        compose.waitUntil(5_000) { app.speech.choice.value is SpeechChoice.Provider }
        // The Doubao option is found by its string resource, so the lookup follows whatever the
        // app's current wording is.
        compose.onNodeWithText(app.getString(R.string.speech_doubao_model)).performClick()
        tag("doubao-api-key").performTextInput("doubao-key")
        tag("speech-doubao-save").performClick()
        compose.waitForIdle()
        assertTrue(app.speech.choice.value is SpeechChoice.Doubao)
        assertTrue(app.speech.hasDoubaoCredentials)
        // The configure button carries no test tag and is reached by its content description.
        compose.onNodeWithContentDescription(app.getString(R.string.speech_doubao_configure)).performClick()
        tag("speech-doubao-remove").performClick()
        compose.waitForIdle()
        assertFalse(app.speech.hasDoubaoCredentials)
    }

    /** The Kelvin card: plain HTTP and a wrong password show their messages; sign-in shows credits and the catalog; sign-out clears it. */
    @Test fun kelvinCardSignsInAndOut() {
        // The key store is installed before the card is shown, so the sign-in below has one to use
        // under Robolectric.
        AndroidKeyStoreStandIn.install()
        KelvinRelay().use { relay ->
            show { ModelsScreen(app.providers, {}, {}, {}) }
            tag("kelvin-relay").performTextReplacement("http://relay.example")
            compose.waitUntil(5_000) { exists("kelvin-account-error") }
            compose.onNodeWithText("账号连接必须使用 HTTPS").assertExists()
            tag("kelvin-relay").performTextReplacement(relay.url)
            tag("kelvin-username").performTextInput(relay.username)
            tag("kelvin-password").performTextInput("wrong")
            // onNode requires exactly one match, so this clicks the card's single toggleable node
            // to give consent, matching login's consent parameter.
            compose.onNode(isToggleable()).performClick()
            tag("kelvin-login").performClick()
            // Waits for the attempt to finish, with busy cleared and an error set, before looking
            // for the message.
            compose.waitUntil(5_000) { app.kelvinAccount.state.value.error != null && !app.kelvinAccount.state.value.busy }
            compose.onNodeWithText("Wrong username or password").assertExists()
            tag("kelvin-password").performTextInput(relay.password)
            tag("kelvin-login").performClick()
            // Signing in loads the account's model catalog into the same model list the providers
            // use.
            tag("model-main-deepseek-v4.1-flash").assertExists()
            compose.onNodeWithText("Credits: 12.50").assertExists()
            // Signing in also sets a main model under a provider id derived from the relay URL and
            // the username.
            compose.waitUntil(5_000) { app.providers.configFor(ModelRole.Main) != null }
            assertEquals(ProviderStore.kelvinProviderId(relay.url, relay.username), app.providers.configFor(ModelRole.Main)!!.providerId)
            compose.onNodeWithText("Sign out").performClick()
            compose.waitUntil(5_000) { !app.kelvinAccount.state.value.signedIn }
            // The login button is back, so the card has returned to its signed-out form.
            tag("kelvin-login").assertExists()
        }
    }
}
