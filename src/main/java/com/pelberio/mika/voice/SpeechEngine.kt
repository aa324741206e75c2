package com.pelberio.mika.voice

import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The engine a press would use, or why there is none. */
sealed interface SpeechEngineSpec {
    /** The provider's transcription [model], sent by [method]. */
    data class Provider(
        val provider: com.pelberio.mika.settings.Provider,
        val model: String,
        val method: Transcriber.Method = Transcriber.Method.Transcriptions,
    ) : SpeechEngineSpec

    /** Android's recognizer; [onDevice] prefers the offline one. */
    data class System(val onDevice: Boolean) : SpeechEngineSpec

    /** Doubao streaming recognition on [resourceId]. */
    data class Doubao(val resourceId: String) : SpeechEngineSpec

    data class Unavailable(val why: Why) : SpeechEngineSpec

    /** Why no engine can be used. */
    enum class Why {
        /** The user switched voice input off. */
        Off,

        /** The system recognizer is missing or has stopped answering. */
        SystemUnavailable,

        /** The picked provider is gone. */
        ProviderMissing,

        /** Doubao is picked but no credentials are stored. */
        DoubaoNotConfigured,

        /** Nothing usable: no system recognizer and no provider transcription model. */
        NoEngine,
    }
}

/** Why a session ended without a transcript. */
sealed interface SpeechFailure {
    /** The microphone permission is not granted. */
    data object NoPermission : SpeechFailure

    /** No engine could be used, for [why]. */
    data class Unavailable(val why: SpeechEngineSpec.Why) : SpeechFailure

    /** Nothing was heard. */
    data object NoSpeech : SpeechFailure

    /** The engine failed; [message] says how. */
    data class Error(val message: String) : SpeechFailure
}

/**
 * One press of the voice button. Recording starts when the session is opened; [stop] ends the
 * utterance and the transcript arrives in [state] as [State.Done]; [cancel] drops it.
 */
interface SpeechSession {
    val state: StateFlow<State>

    /** The press ended: finish and transcribe. */
    fun stop()

    /** Abandon the utterance. */
    fun cancel()

    /** Where the session stands. */
    sealed interface State {
        /** Recording; [partial] is text heard so far, when the engine streams it. */
        data class Listening(val partial: String = "") : State

        /** Recording ended; waiting for the transcript. */
        data object Transcribing : State

        data class Done(val text: String) : State

        data class Failed(val failure: SpeechFailure) : State

        data object Cancelled : State
    }
}

/** A session that failed before it began. */
class FailedSession(val failure: SpeechFailure) : SpeechSession {
    override val state: StateFlow<SpeechSession.State> =
        MutableStateFlow<SpeechSession.State>(SpeechSession.State.Failed(failure)).asStateFlow()

    override fun stop() = Unit
    override fun cancel() = Unit
}

/** Which provider models can transcribe, grouped per provider. */
object SpeechOptions {
    /** One provider's transcription models, by id. */
    data class Group(val provider: Provider, val models: List<String>)

    /** Kinds that serve the OpenAI-style transcription endpoint. */
    private val KINDS = setOf(ProviderConfig.Kind.OpenAiCompat, ProviderConfig.Kind.OpenAiResponses, ProviderConfig.Kind.Xai)

    /** Model ids that name a speech-to-text model. */
    fun isTranscription(model: String): Boolean {
        val id = model.lowercase()
        return listOf("whisper", "transcribe", "asr", "speech-to-text", "stt").any { it in id }
    }

    /** Providers with at least one transcription model, in the providers' order. */
    fun groups(providers: List<Provider>): List<Group> =
        providers.filter { it.kind in KINDS }
            .map { p -> Group(p, p.models.map { it.id }.filter(::isTranscription)) }
            .filter { it.models.isNotEmpty() }
}

/** Turns a [SpeechChoice] into the engine to use. */
object SpeechResolver {
    fun resolve(choice: SpeechChoice, system: SystemCapability, providers: List<Provider>): SpeechEngineSpec =
        when (choice) {
            SpeechChoice.Off -> SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.Off)
            SpeechChoice.System ->
                if (system.usable) SpeechEngineSpec.System(system.onDevice)
                else SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.SystemUnavailable)
            is SpeechChoice.Provider -> providers.firstOrNull { it.id == choice.providerId }
                ?.let { SpeechEngineSpec.Provider(it, choice.model) }
                ?: SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.ProviderMissing)
            is SpeechChoice.Doubao -> SpeechEngineSpec.Doubao(choice.resourceId)
            // The system recognizer costs nothing, so Auto tries it before any provider.
            SpeechChoice.Auto -> when {
                system.usable -> SpeechEngineSpec.System(system.onDevice)
                else -> SpeechOptions.groups(providers).firstOrNull()
                    ?.let { SpeechEngineSpec.Provider(it.provider, it.models.first()) }
                    ?: SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.NoEngine)
            }
        }
}
