package com.pelberio.mika.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderStore

/**
 * The voice path behind [VoiceSource].
 *
 * [spec] resolves which engine a press would use. [start] then opens the matching
 * [SpeechSession]; when it can't, the session fails with the reason rather than throwing,
 * so the UI only ever handles one shape.
 */
class VoiceInput(
    context: Context,
    private val settings: SpeechSettings,
    private val providers: ProviderStore,
    /** Per-provider transcriber; by default the shared model client with that provider's headers. */
    private val transcriber: (Provider) -> Transcriber =
        { Transcriber(ProviderStore.modelHttp, providers.clientHeaders(it)) },
) : VoiceSource {

    // Only the application context is kept, so an Activity passed in is not retained by this
    // longer-lived object.
    private val context = context.applicationContext

    override fun spec(): SpeechEngineSpec =
        resolveVoiceInput(
            choice = settings.choice.value,
            system = SystemSpeech.capability(context, settings.systemSilent.value),
            providers = providers.providers.value,
            // An account-backed store resolves without the user's own providers.
            accountBacked = providers.kelvinAccount != null,
        )

    /** A new session per press. */
    override fun start(language: String?): SpeechSession {
        // Resolved again on every press, so changes to settings or providers since the last press
        // take effect.
        val spec = spec()
        // Checked before permission, so a missing engine is reported ahead of a missing microphone
        // grant.
        if (spec is SpeechEngineSpec.Unavailable) return FailedSession(SpeechFailure.Unavailable(spec.why))
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return FailedSession(SpeechFailure.NoPermission)
        }
        val lang = language ?: SystemSpeech.speechTag(AppLanguage.current(context))
        return when (spec) {
            is SpeechEngineSpec.Provider -> {
                val transcriber = this.transcriber(spec.provider)
                // Providers receive the ISO code derived from the speech tag; the system
                // recognizer gets the full tag.
                val iso = SystemSpeech.isoCode(lang)
                // The provider key is looked up when the recording is transcribed, not when the
                // session opens.
                ProviderSpeech(
                    recorder = PcmRecorder(),
                    transcribe = { pcm ->
                        transcriber.transcribe(
                            provider = spec.provider, key = providers.providerKey(spec.provider.id),
                            model = spec.model, method = spec.method,
                            pcm = pcm, language = iso,
                        )
                    },
                )
            }
            is SpeechEngineSpec.System -> SystemSpeechSession(
                context = context, onDevice = spec.onDevice, language = lang,
                onUnusable = settings::noteSystemSilent,
                onAnswered = settings::noteSystemAnswered,
                services = SystemSpeech.attempts(SystemSpeech.services(context), settings.systemService),
            )
            is SpeechEngineSpec.Doubao -> {
                // Missing credentials fail the session the same way as any other unavailable
                // engine.
                val credentials = settings.doubaoCredentials()
                    ?: return FailedSession(SpeechFailure.Unavailable(SpeechEngineSpec.Why.DoubaoNotConfigured))
                // A new transport is created each time the session calls open.
                DoubaoSpeech(
                    recorder = PcmRecorder(streaming = true),
                    // Opens the streaming socket for this session.
                    open = { DoubaoTransport().connect(credentials, spec.resourceId) },
                )
            }
            is SpeechEngineSpec.Unavailable -> FailedSession(SpeechFailure.Unavailable(spec.why))
        }
    }
}

/**
 * Resolves the engine for [choice]. When [accountBacked], a provider or Doubao choice falls
 * back to Auto and the user's own [providers] are not considered.
 */
fun resolveVoiceInput(
    choice: SpeechChoice,
    system: SystemCapability,
    providers: List<Provider>,
    accountBacked: Boolean,
): SpeechEngineSpec {
    val effective =
        if (accountBacked && (choice is SpeechChoice.Provider || choice is SpeechChoice.Doubao)) SpeechChoice.Auto
        else choice
    return SpeechResolver.resolve(effective, system, if (accountBacked) emptyList() else providers)
}
