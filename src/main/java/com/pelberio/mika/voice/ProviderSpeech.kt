package com.pelberio.mika.voice

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.pelberio.mika.settings.Provider
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Records 16 kHz mono PCM16 from the microphone on a thread of its own. [stop] returns every
 * sample; when [streaming], each read block is also sent to [chunks] as it arrives.
 */
class PcmRecorder(private val streaming: Boolean = false, private val rate: Int = Wav.RATE) {
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    private val samples = ArrayList<ShortArray>()

    @Volatile private var running = false

    /** The blocks as they are read, closed when recording stops (only when streaming). */
    val chunks = Channel<ShortArray>(Channel.UNLIMITED)

    /** Starts recording; throws when the microphone cannot be opened. */
    fun start() {
        val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // A tenth of a second per read, and never less than the system's minimum.
        val block = rate / 10
        val r = AudioRecord(
            MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(min, block * 2),
        )
        check(r.state == AudioRecord.STATE_INITIALIZED) { "microphone unavailable" }
        r.startRecording()
        record = r
        running = true
        thread = Thread({
            val buf = ShortArray(block)
            while (running) {
                val n = r.read(buf, 0, buf.size)
                if (n < 0) break
                if (n == 0) continue
                val chunk = buf.copyOf(n)
                synchronized(samples) { samples += chunk }
                if (streaming) chunks.trySend(chunk)
            }
        }, "pcm-recorder").also { it.start() }
    }

    /** Stops recording and returns everything recorded; safe to call again. */
    @Synchronized
    fun stop(): ShortArray {
        running = false
        thread?.join(1000)
        record?.run { runCatching { stop() }; release() }
        record = null
        chunks.close()
        val all = synchronized(samples) { samples.toList() }
        val out = ShortArray(all.sumOf { it.size })
        var at = 0
        for (c in all) { c.copyInto(out, at); at += c.size }
        return out
    }
}

/** A press transcribed after release: records with [recorder], then sends the audio to [transcribe]. */
class ProviderSpeech(
    private val recorder: PcmRecorder,
    private val transcribe: suspend (ShortArray) -> String,
) : SpeechSession {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow<SpeechSession.State>(SpeechSession.State.Listening())
    override val state: StateFlow<SpeechSession.State> = _state.asStateFlow()

    init {
        runCatching { recorder.start() }.onFailure {
            _state.value = SpeechSession.State.Failed(SpeechFailure.Error(it.message ?: "microphone unavailable"))
        }
    }

    override fun stop() {
        if (_state.value !is SpeechSession.State.Listening) return
        _state.value = SpeechSession.State.Transcribing
        scope.launch {
            val pcm = recorder.stop()
            _state.value = if (pcm.isEmpty()) {
                SpeechSession.State.Failed(SpeechFailure.NoSpeech)
            } else {
                runCatching { transcribe(pcm) }.fold(
                    { text -> if (text.isBlank()) SpeechSession.State.Failed(SpeechFailure.NoSpeech) else SpeechSession.State.Done(text.trim()) },
                    { e -> SpeechSession.State.Failed(SpeechFailure.Error(e.message ?: e.toString())) },
                )
            }
        }
    }

    override fun cancel() {
        if (_state.value is SpeechSession.State.Listening) runCatching { recorder.stop() }
        scope.cancel()
        _state.value = SpeechSession.State.Cancelled
    }
}

/**
 * Sends recorded audio to a provider's OpenAI-compatible transcription endpoint
 * (`{baseUrl}/audio/transcriptions`) with the provider's [headers].
 */
class Transcriber(private val http: OkHttpClient, private val headers: Map<String, String>) {

    /** How the audio reaches the provider. */
    enum class Method {
        /** Multipart upload to `/audio/transcriptions`. */
        Transcriptions,
    }

    /** The text spoken in [pcm] (16 kHz mono), in [language] (ISO 639-1) when given. */
    suspend fun transcribe(
        provider: Provider,
        key: String?,
        model: String,
        method: Method,
        pcm: ShortArray,
        language: String?,
    ): String {
        check(method == Method.Transcriptions)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "audio.wav", Wav.encode(pcm).toRequestBody("audio/wav".toMediaType()))
            .addFormDataPart("model", model)
            .addFormDataPart("response_format", "json")
            .apply { if (!language.isNullOrBlank()) addFormDataPart("language", language) }
            .build()
        val request = Request.Builder()
            .url(provider.baseUrl.trimEnd('/') + "/audio/transcriptions")
            .apply {
                if (!key.isNullOrBlank()) header("Authorization", "Bearer $key")
                headers.forEach { (k, v) -> header(k, v) }
            }
            .post(body)
            .build()
        return runInterruptible(Dispatchers.IO) {
            http.newCall(request).execute().use { resp ->
                val text = resp.body.string()
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}: ${text.take(200)}")
                Json.parseToJsonElement(text).jsonObject["text"]?.jsonPrimitive?.content
                    ?: throw IOException("no text in the transcription reply")
            }
        }
    }
}
