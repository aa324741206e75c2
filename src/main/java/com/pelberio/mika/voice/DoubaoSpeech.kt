package com.pelberio.mika.voice

import com.pelberio.mika.core.net.NetProxy
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * A press streamed to Doubao: the recorder's blocks go out as they are read, partial text comes
 * back while the user speaks, and the final text arrives after release.
 */
class DoubaoSpeech(
    private val recorder: PcmRecorder,
    private val open: () -> DoubaoTransport.Connection,
) : SpeechSession {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow<SpeechSession.State>(SpeechSession.State.Listening())
    override val state: StateFlow<SpeechSession.State> = _state.asStateFlow()
    private var connection: DoubaoTransport.Connection? = null

    init {
        runCatching {
            recorder.start()
            open()
        }.onSuccess { conn ->
            connection = conn
            scope.launch {
                for (chunk in recorder.chunks) conn.sendAudio(chunk, last = false)
                conn.sendAudio(ShortArray(0), last = true)
            }
            scope.launch {
                conn.partial.collect { text ->
                    if (_state.value is SpeechSession.State.Listening) _state.value = SpeechSession.State.Listening(text)
                }
            }
            scope.launch {
                val end = runCatching { conn.result.await() }.fold(
                    { text -> if (text.isBlank()) SpeechSession.State.Failed(SpeechFailure.NoSpeech) else SpeechSession.State.Done(text) },
                    { e -> SpeechSession.State.Failed(SpeechFailure.Error(e.message ?: e.toString())) },
                )
                if (_state.value != SpeechSession.State.Cancelled) _state.value = end
                // A socket that failed early leaves the microphone running; stop it either way.
                recorder.stop()
                conn.close()
            }
        }.onFailure {
            _state.value = SpeechSession.State.Failed(SpeechFailure.Error(it.message ?: "microphone unavailable"))
        }
    }

    override fun stop() {
        if (_state.value !is SpeechSession.State.Listening) return
        _state.value = SpeechSession.State.Transcribing
        // Stopping closes the chunk channel, which sends the last packet.
        scope.launch { recorder.stop() }
    }

    override fun cancel() {
        if (_state.value is SpeechSession.State.Listening) runCatching { recorder.stop() }
        connection?.close()
        _state.value = SpeechSession.State.Cancelled
        scope.cancel()
    }
}

/**
 * Doubao's streaming recognition WebSocket (the "sauc" big-model service) and its binary frames:
 * a 4-byte header, then for client frames a payload size and the gzip'd payload.
 */
class DoubaoTransport(
    private val url: String = URL,
    private val http: OkHttpClient = NetProxy.shared.client(),
) {
    /** Opens a socket authenticated with [credentials] on the plan [resourceId]. */
    fun connect(credentials: DoubaoCredentials, resourceId: String): Connection {
        val request = Request.Builder().url(url).apply {
            if (credentials.apiKey.isNotBlank()) {
                header("X-Api-Key", credentials.apiKey)
            } else {
                header("X-Api-App-Key", credentials.appId)
                header("X-Api-Access-Key", credentials.accessKey)
            }
            header("X-Api-Resource-Id", resourceId)
            header("X-Api-Connect-Id", UUID.randomUUID().toString())
        }.build()
        val conn = Connection()
        conn.socket = http.newWebSocket(request, conn)
        // Frames sent before the socket opens are queued by okhttp.
        conn.socket.send(frame(FULL_REQUEST, 0, JSON, gzip(START.toByteArray())))
        return conn
    }

    /** One open recognition socket. */
    class Connection internal constructor() : WebSocketListener() {
        internal lateinit var socket: WebSocket
        private val _partial = MutableStateFlow("")

        /** The text recognized so far. */
        val partial: StateFlow<String> = _partial.asStateFlow()

        /** The final text, once the service sends its last reply. */
        val result = CompletableDeferred<String>()

        /** Sends a block of 16 kHz mono samples; [last] marks the end of the audio. */
        fun sendAudio(pcm: ShortArray, last: Boolean) {
            val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            pcm.forEach { bytes.putShort(it) }
            socket.send(frame(AUDIO_ONLY, if (last) FLAG_LAST else 0, NONE, gzip(bytes.array())))
        }

        fun close() {
            socket.close(1000, null)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            runCatching { read(bytes.toByteArray()) }.onFailure { result.completeExceptionally(it) }
        }

        private fun read(b: ByteArray) {
            val buf = ByteBuffer.wrap(b)
            val headerSize = (b[0].toInt() and 0x0f) * 4
            val type = (b[1].toInt() shr 4) and 0x0f
            val flags = b[1].toInt() and 0x0f
            val gzipped = (b[2].toInt() and 0x0f) == GZIP
            buf.position(headerSize)
            if (type == ERROR) {
                val code = buf.int
                val size = buf.int
                val msg = ByteArray(size).also { buf.get(it) }
                throw IOException("Doubao error $code: ${String(msg)}")
            }
            if (type != FULL_RESPONSE) return
            if (flags and 0x01 != 0) buf.int // sequence number
            val size = buf.int
            val payload = ByteArray(size).also { buf.get(it) }
            val json = String(if (gzipped) gunzip(payload) else payload)
            val text = Json.parseToJsonElement(json).jsonObject["result"]?.jsonObject?.get("text")?.jsonPrimitive?.content.orEmpty()
            _partial.value = text
            if (flags and FLAG_LAST != 0) result.complete(text)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            result.completeExceptionally(IOException(response?.let { "HTTP ${it.code}" } ?: t.message ?: "connection failed", t))
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            result.complete(_partial.value)
        }
    }

    companion object {
        /** Doubao's streaming recognition endpoint. */
        const val URL = "wss://openspeech.bytedance.com/api/v3/sauc/bigmodel"

        private const val FULL_REQUEST = 0b0001
        private const val AUDIO_ONLY = 0b0010
        private const val FULL_RESPONSE = 0b1001
        private const val ERROR = 0b1111
        private const val FLAG_LAST = 0b0010
        private const val NONE = 0
        private const val JSON = 1
        private const val GZIP = 1

        private val START = buildJsonObject {
            putJsonObject("user") { put("uid", "mika") }
            putJsonObject("audio") {
                put("format", "pcm"); put("rate", Wav.RATE); put("bits", 16); put("channel", 1); put("codec", "raw")
            }
            putJsonObject("request") { put("model_name", "bigmodel"); put("enable_punc", true) }
        }.toString()

        /** Header (version 1, 4 bytes), payload size, payload. */
        internal fun frame(type: Int, flags: Int, serialization: Int, payload: ByteArray): ByteString =
            ByteBuffer.allocate(8 + payload.size)
                .put(0x11.toByte())
                .put(((type shl 4) or flags).toByte())
                .put(((serialization shl 4) or GZIP).toByte())
                .put(0)
                .putInt(payload.size)
                .put(payload)
                .array().toByteString()

        internal fun gzip(b: ByteArray): ByteArray =
            ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(b) } }.toByteArray()

        internal fun gunzip(b: ByteArray): ByteArray = GZIPInputStream(ByteArrayInputStream(b)).use { it.readBytes() }
    }
}
