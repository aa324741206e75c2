package com.pelberio.mika.voice

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.pelberio.mika.i18n.AppLanguage
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** What the system recognizer offers on this phone. */
data class SystemCapability(
    /** A press can use it. */
    val usable: Boolean,
    /** An offline recognizer is available. */
    val onDevice: Boolean,
)

/** Android's speech recognizer: whether it is there, and the language and services to ask. */
object SystemSpeech {

    /** The recognizer's state; one that fell [silent] is unusable unless an offline one exists. */
    fun capability(context: Context, silent: Boolean): SystemCapability {
        val available = SpeechRecognizer.isRecognitionAvailable(context)
        val onDevice = Build.VERSION.SDK_INT >= 31 && SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
        return SystemCapability(usable = (available && !silent) || onDevice, onDevice = onDevice)
    }

    /** The BCP-47 tag for [language]; the system language when it follows the system. */
    fun speechTag(language: AppLanguage): String = when (language) {
        AppLanguage.System -> Locale.getDefault().toLanguageTag()
        AppLanguage.Zh -> "zh-CN"
        AppLanguage.Hant -> "zh-TW"
        AppLanguage.En -> "en-US"
        AppLanguage.Ja -> "ja-JP"
        AppLanguage.Ko -> "ko-KR"
        AppLanguage.Es -> "es-ES"
        AppLanguage.Ru -> "ru-RU"
    }

    /** The ISO 639-1 code of [tag] ("zh-CN" → "zh"), as transcription APIs take it. */
    fun isoCode(tag: String): String = tag.substringBefore('-').substringBefore('_').lowercase()

    /** The installed recognition services, flattened component names. */
    fun services(context: Context): List<String> =
        context.packageManager.queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), 0)
            .mapNotNull { it.serviceInfo?.let { s -> ComponentName(s.packageName, s.name).flattenToString() } }

    /**
     * The services to try in order: the one that answered last, then the default recognizer
     * (null), then the other installed ones.
     */
    fun attempts(services: List<String>, remembered: String?): List<String?> {
        val first = remembered?.takeIf { it in services }
        return (listOfNotNull(first) + listOf<String?>(null) + services.filter { it != first }).distinct()
    }
}

/**
 * A press on Android's SpeechRecognizer. Tries [services] in order until one answers; when none
 * does, [onUnusable] marks the system recognizer silent. Must be opened on the main thread.
 */
class SystemSpeechSession(
    private val context: Context,
    private val onDevice: Boolean,
    private val language: String,
    private val onUnusable: () -> Unit,
    private val onAnswered: (String?) -> Unit,
    private val services: List<String?>,
) : SpeechSession {
    private val _state = MutableStateFlow<SpeechSession.State>(SpeechSession.State.Listening())
    override val state: StateFlow<SpeechSession.State> = _state.asStateFlow()

    // The offline recognizer, when preferred, goes before the services.
    private val plan: List<String?> = (if (onDevice && Build.VERSION.SDK_INT >= 31) listOf(ON_DEVICE) else emptyList()) + services
    private var attempt = 0
    private var recognizer: SpeechRecognizer? = null

    init {
        open()
    }

    private fun open() {
        val service = plan.getOrNull(attempt)
        val r = when {
            service == ON_DEVICE && Build.VERSION.SDK_INT >= 31 -> SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            service != null -> SpeechRecognizer.createSpeechRecognizer(context, ComponentName.unflattenFromString(service))
            else -> SpeechRecognizer.createSpeechRecognizer(context)
        }
        recognizer = r
        r.setRecognitionListener(Listener(service))
        r.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true),
        )
    }

    override fun stop() {
        if (_state.value is SpeechSession.State.Listening) {
            _state.value = SpeechSession.State.Transcribing
            recognizer?.stopListening()
        }
    }

    override fun cancel() {
        recognizer?.cancel()
        recognizer?.destroy()
        recognizer = null
        _state.value = SpeechSession.State.Cancelled
    }

    private fun finish(s: SpeechSession.State) {
        recognizer?.destroy()
        recognizer = null
        _state.value = s
    }

    private inner class Listener(private val service: String?) : RecognitionListener {
        override fun onPartialResults(partialResults: Bundle?) {
            val text = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: return
            if (_state.value is SpeechSession.State.Listening) _state.value = SpeechSession.State.Listening(text)
        }

        override fun onResults(results: Bundle?) {
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
            onAnswered(service)
            finish(if (text.isBlank()) SpeechSession.State.Failed(SpeechFailure.NoSpeech) else SpeechSession.State.Done(text))
        }

        override fun onError(error: Int) {
            if (_state.value == SpeechSession.State.Cancelled) return
            when (error) {
                // The recognizer listened and heard nothing: it works.
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> {
                    onAnswered(service)
                    finish(SpeechSession.State.Failed(SpeechFailure.NoSpeech))
                }
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> finish(SpeechSession.State.Failed(SpeechFailure.NoPermission))
                else -> {
                    // This service cannot serve us: try the next one, else give up on the system recognizer.
                    recognizer?.destroy()
                    recognizer = null
                    attempt++
                    if (attempt < plan.size) {
                        open()
                    } else {
                        onUnusable()
                        finish(SpeechSession.State.Failed(SpeechFailure.Unavailable(SpeechEngineSpec.Why.SystemUnavailable)))
                    }
                }
            }
        }

        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    private companion object {
        const val ON_DEVICE = "on-device"
    }
}
