// STAND-IN: replaces the speech services the voice input reaches. TranscriptionServer is an
// OpenAI-compatible provider's transcription endpoint (GET /v1/models, POST
// /v1/audio/transcriptions, multipart with a WAV file); DoubaoServer is Doubao's streaming
// recognition WebSocket (binary frames, gzip'd payloads). Both answer from the audio they get:
// the text names how many samples arrived. Tests start them on 127.0.0.1 with an ephemeral port;
// the app reaches the first through the provider base URL the user types.
package stubs.speech

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/** The text both stand-ins return for [samples] samples in [language]. */
fun heardText(samples: Int, language: String? = null): String =
    "heard $samples samples" + (language?.let { " ($it)" } ?: "")

/** An OpenAI-compatible transcription endpoint accepting [apiKey] and serving [models]. */
class TranscriptionServer(
    val apiKey: String = "sk-speech",
    val models: List<String> = listOf("whisper-1", "stand-in-chat"),
) : AutoCloseable {
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** What the user types as the provider's base URL. */
    val baseUrl: String get() = server.url("/v1").toString().trimEnd('/')

    override fun close() = server.close()

    private fun json(code: Int, body: String) =
        MockResponse.Builder().code(code).setHeader("Content-Type", "application/json").body(body).build()

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.headers["Authorization"] != "Bearer $apiKey") return json(401, """{"error":{"message":"Incorrect API key"}}""")
        return when (request.url.encodedPath) {
            "/v1/models" -> json(200, buildJsonObject {
                putJsonArray("data") { models.forEach { addJsonObject { put("id", it); put("object", "model") } } }
            }.toString())
            "/v1/audio/transcriptions" -> {
                val body = request.body?.toByteArray() ?: ByteArray(0)
                val text = String(body, Charsets.ISO_8859_1)
                fun field(name: String) = Regex("name=\"$name\"\r\n\r\n([^\r]*)\r\n").find(text)?.groupValues?.get(1)
                val model = field("model")
                if (model !in models) return json(404, """{"error":{"message":"no model $model"}}""")
                val samples = wavSamples(body) ?: return json(400, """{"error":{"message":"no WAV file"}}""")
                json(200, buildJsonObject { put("text", heardText(samples, field("language"))) }.toString())
            }
            else -> json(404, """{"error":{"message":"unknown path"}}""")
        }
    }

    /** Samples in the first WAV in [body]: its data chunk's size over two. */
    private fun wavSamples(body: ByteArray): Int? {
        val s = String(body, Charsets.ISO_8859_1)
        val riff = s.indexOf("RIFF").takeIf { it >= 0 } ?: return null
        val data = s.indexOf("data", riff).takeIf { it >= 0 } ?: return null
        return ByteBuffer.wrap(body, data + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int / 2
    }
}

/**
 * Doubao's streaming recognition WebSocket: checks the API key and the plan [resourceId], and
 * answers each audio frame with the samples heard so far; the last frame gets the final answer.
 */
class DoubaoServer(
    val apiKey: String = "doubao-key",
    val resourceId: String = "volc.seedasr.sauc.duration",
) : AutoCloseable {
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val keyOk = request.headers["X-Api-Key"] == apiKey
                if (!keyOk || request.headers["X-Api-Resource-Id"] != resourceId) {
                    return MockResponse.Builder().code(403).body("forbidden").build()
                }
                return MockResponse.Builder().webSocketUpgrade(Session()).build()
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The WebSocket address to give DoubaoTransport. */
    val url: String get() = server.url("/api/v3/sauc/bigmodel").toString().replaceFirst("http", "ws")

    override fun close() = server.close()

    private class Session : WebSocketListener() {
        private var samples = 0
        private var seq = 1
        private var started = false

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val b = bytes.toByteArray()
            val type = (b[1].toInt() shr 4) and 0x0f
            val last = (b[1].toInt() and 0x02) != 0
            val size = ByteBuffer.wrap(b, 4, 4).int
            val payload = gunzip(b.copyOfRange(8, 8 + size))
            when (type) {
                0b0001 -> started = Json.parseToJsonElement(String(payload)).jsonObject["audio"] != null
                0b0010 -> {
                    if (!started) return error(webSocket, "audio before the request")
                    samples += payload.size / 2
                    webSocket.send(response(heardText(samples), last, if (last) -seq else seq++))
                    if (last) webSocket.close(1000, null)
                }
            }
        }

        private fun error(ws: WebSocket, message: String) {
            val m = message.toByteArray()
            ws.send(ByteBuffer.allocate(12 + m.size).put(0x11).put(0xf0.toByte()).put(0x10).put(0)
                .putInt(45000001).putInt(m.size).put(m).array().toByteString())
            ws.close(1000, null)
        }

        private fun response(text: String, last: Boolean, seq: Int): ByteString {
            val json = buildJsonObject { putJsonObject("result") { put("text", text) } }.toString()
            val payload = gzip(json.toByteArray())
            return ByteBuffer.allocate(12 + payload.size)
                .put(0x11).put(((0b1001 shl 4) or (if (last) 0b0011 else 0b0001)).toByte()).put(0x11).put(0)
                .putInt(seq).putInt(payload.size).put(payload)
                .array().toByteString()
        }
    }
}

private fun gzip(b: ByteArray): ByteArray =
    ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(b) } }.toByteArray()

private fun gunzip(b: ByteArray): ByteArray = GZIPInputStream(ByteArrayInputStream(b)).use { it.readBytes() }
