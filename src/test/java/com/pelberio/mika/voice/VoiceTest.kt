/*
 * Covers voice input from the choice of engine to the transcript. resolveVoiceInput is checked as
 * a pure function. The UI tests host ChatScreen with MainActivity as its context and press the
 * chat-voice button. A shadowed AudioRecord supplies SAMPLES samples and then silence, and left
 * counts down as they are read, so a test can tell whether the microphone was touched. The tests
 * expect heardText for that sample count from TranscriptionServer and DoubaoServer, so a
 * transcript proves the whole recording reached the server.
 */
package com.pelberio.mika.voice

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.ui.ChatScreen
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.voice.SpeechEngineSpec.Why
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.speech.DoubaoServer
import stubs.speech.TranscriptionServer
import stubs.speech.heardText

/** Voice input: engine resolution, and a press from the microphone to its transcript. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    @get:Rule val compose = createComposeRule()
    private val app = RuntimeEnvironment.getApplication() as MikaApp

    /** The samples the microphone has not been read for yet. */
    @Volatile private var left = SAMPLES

    /** A microphone that hears [SAMPLES] samples, then silence. */
    @Before fun microphone() {
        // The source is installed before every test, so any AudioRecord the code opens reads from
        // it.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // A read returns at most what remains; for example, with a 1024-short buffer, 8000
                // samples come out as seven full reads and one read of 832, after which each read
                // returns 0.
                val n = minOf(left, sizeInShorts)
                // Once the samples run out, an empty read sleeps 5 ms, so a reading loop does not
                // spin.
                if (n == 0) Thread.sleep(5)
                // The pattern is i * 37 truncated to a short and restarts at each buffer, which
                // gives the recording non-silent content.
                for (i in 0 until n) audioData[offsetInShorts + i] = (i * 37).toShort()
                // left is written on the recording thread and read by the test thread, which is
                // why the field is volatile.
                left -= n
                return n
            }
        })
    }

    @After fun quiet() = ShadowAudioRecord.clearSource()

    /**
     * Lets recording run for 100 ms, stops it, then polls every 20 ms for up to 5 s until the
     * session leaves Listening and Transcribing; check throws if no final state arrives in time.
     */
    private fun SpeechSession.finish(): SpeechSession.State {
        Thread.sleep(100)
        stop()
        val end = System.currentTimeMillis() + 5_000
        // Listening is compared by type because it carries data, while Transcribing is a single
        // value.
        while (state.value is SpeechSession.State.Listening || state.value == SpeechSession.State.Transcribing) {
            check(System.currentTimeMillis() < end) { "no transcript" }
            Thread.sleep(20)
        }
        return state.value
    }

    @Test fun resolvesEachChoice() {
        // The one provider lists whisper-1, which Auto falls back to when the system engine is
        // unusable.
        val p = Provider("p", "P", ProviderConfig.Kind.OpenAiCompat, "http://p", listOf(com.pelberio.mika.core.model.ListedModel("whisper-1")))
        val on = SystemCapability(usable = true, onDevice = false)
        val off = SystemCapability(usable = false, onDevice = false)
        fun r(c: SpeechChoice, s: SystemCapability, providers: List<Provider> = listOf(p), account: Boolean = false) =
            resolveVoiceInput(c, s, providers, account)
        assertEquals(SpeechEngineSpec.Unavailable(Why.Off), r(SpeechChoice.Off, on))
        // Auto prefers a usable system engine and takes the provider's model otherwise; with no
        // providers it reports NoEngine.
        assertEquals(SpeechEngineSpec.System(false), r(SpeechChoice.Auto, on))
        assertEquals(SpeechEngineSpec.Provider(p, "whisper-1"), r(SpeechChoice.Auto, off))
        assertEquals(SpeechEngineSpec.Unavailable(Why.NoEngine), r(SpeechChoice.Auto, off, emptyList()))
        assertEquals(SpeechEngineSpec.Unavailable(Why.SystemUnavailable), r(SpeechChoice.System, off))
        // A provider choice whose id matches no provider resolves to ProviderMissing even when the
        // system engine is usable.
        assertEquals(SpeechEngineSpec.Unavailable(Why.ProviderMissing), r(SpeechChoice.Provider("gone", "m"), on))
        // Without an account-backed store, a Doubao choice resolves to its resource whatever the
        // system capability.
        assertEquals(SpeechEngineSpec.Doubao("res"), r(SpeechChoice.Doubao("res"), off))
        // An account-backed store ignores the user's providers and Doubao: it falls back to Auto.
        assertEquals(SpeechEngineSpec.System(false), r(SpeechChoice.Provider("p", "whisper-1"), on, account = true))
        assertEquals(SpeechEngineSpec.Unavailable(Why.NoEngine), r(SpeechChoice.Doubao("res"), off, account = true))
    }

    /** The chat's composer inside MainActivity, as the activity shows it. */
    private fun showComposer(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The status is the current value observed from the app, passed both raw and through
        // Prerequisites.check.
        val status = SystemStatus.observe(app).status.value
        compose.setContent {
            MikaTheme {
                // The activity is the composition's context, so the permission request made by the
                // button is recorded on it.
                CompositionLocalProvider(LocalContext provides activity) {
                    ChatScreen(app.chat, Prerequisites.check(status, true), status, false, {}, {}, {}, {}) { _, _ -> }
                }
            }
        }
        return activity
    }

    private fun voiceButton(touch: TouchInjectionScope.() -> Unit) = compose.onNodeWithTag("chat-voice").performTouchInput(touch)

    /** A press without the microphone asks for it and records nothing; a refusal says so. */
    @Test fun aPressWithoutTheMicrophoneAsksForIt() {
        val activity = showComposer()
        voiceButton { down(center) }
        // Holding the button requests the permission; the test waits for that request before
        // releasing.
        compose.waitUntil(5_000) { shadowOf(activity).lastRequestedPermission != null }
        voiceButton { up() }
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // left is still SAMPLES, so nothing was read from the microphone while the permission was
        // missing.
        assertEquals(SAMPLES, left)
        // Feeding a denial back through the activity makes the composer show the no-permission
        // message.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        compose.onNodeWithText(app.getString(R.string.chatui_voice_no_permission)).assertExists()
    }

    /** Provider transcription: the held press is recorded, sent as WAV, and the reply lands in the input. */
    @Test fun aHeldPressPutsTheTranscriptInTheInput() = TranscriptionServer().use { server ->
        val provider = runBlocking { app.providers.addProvider("Speech", ProviderConfig.Kind.OpenAiCompat, server.baseUrl, server.apiKey) }
        app.speech.setChoice(SpeechChoice.Provider(provider.id, "whisper-1"))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        showComposer()
        voiceButton { down(center) }
        // The press is held until every sample has been read, so the whole recording is sent
        // before the release.
        compose.waitUntil(5_000) { left == 0 }
        voiceButton { up() }
        compose.waitUntil(5_000) {
            // Passes once the chat input holds exactly the text the server is expected to return
            // for SAMPLES samples in en.
            compose.onAllNodes(hasTestTag("chat-input") and hasText(heardText(SAMPLES, "en"))).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** Without the microphone the press fails as NoPermission; an unusable engine fails first, with its reason. */
    @Test fun failsWithoutPermissionOrEngine() {
        val voice = VoiceInput(app, app.speech, app.providers)
        app.speech.setChoice(SpeechChoice.Doubao("volc.seedasr.sauc.duration"))
        // Before the permission is granted, the Doubao choice fails as NoPermission.
        assertEquals(SpeechSession.State.Failed(SpeechFailure.NoPermission), voice.start().state.value)
        app.speech.setChoice(SpeechChoice.Off)
        // The Off choice reports Unavailable(Off) even without the permission, so an unusable
        // engine is reported before the missing permission.
        assertEquals(SpeechSession.State.Failed(SpeechFailure.Unavailable(Why.Off)), voice.start().state.value)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.speech.setChoice(SpeechChoice.Doubao("volc.seedasr.sauc.duration"))
        // With the permission granted, the Doubao choice still fails, because the app holds no
        // Doubao configuration.
        assertEquals(SpeechSession.State.Failed(SpeechFailure.Unavailable(Why.DoubaoNotConfigured)), voice.start().state.value)
    }

    /** Doubao streams the press over its WebSocket and returns the service's final text. */
    @Test fun doubaoStreamsThePress() = DoubaoServer().use { server ->
        val credentials = DoubaoCredentials(server.apiKey, "", "")
        // The session records with a streaming PcmRecorder, and its lambda opens the transport to
        // the server's URL with its own OkHttpClient.
        val session = DoubaoSpeech(PcmRecorder(streaming = true)) {
            DoubaoTransport(server.url, OkHttpClient()).connect(credentials, server.resourceId)
        }
        assertEquals(SpeechSession.State.Done(heardText(SAMPLES)), session.finish())
    }

    private companion object {
        /**
         * The one sample count shared by the microphone source and every expected transcript.
         */
        const val SAMPLES = 8_000
    }
}
