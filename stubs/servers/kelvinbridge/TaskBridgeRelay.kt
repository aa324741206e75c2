// STAND-IN: replaces the Kelvin relay's task-bridge WebSocket (the socket KelvinTaskBridgeService
// opens at the account's relay URL with ?token=&role=controller&device=). It plays the relay and
// the computer behind it: sends "ready", confirms the phone's registration, forwards the requests
// a test gives it and hands back the phone's replies. It wraps the relay's HTTP dispatcher, so one
// MockWebServer serves both parts.
package stubs.kelvinbridge

import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Serves WebSocket upgrades itself and passes every other request to [http] (the relay's HTTP
 * stand-in). [checkToken] says whether an access token is valid; an invalid one is refused with
 * 401 on the upgrade, as the relay does.
 */
class TaskBridgeRelay(
    private val http: Dispatcher?,
    private val checkToken: (String) -> Boolean,
) : Dispatcher() {
    @Volatile private var phone: WebSocket? = null
    @Volatile var device: String? = null
        private set
    private val registered = LinkedBlockingQueue<String>()
    private val replies = LinkedBlockingQueue<JsonObject>()

    /** Sockets opened so far (a reconnect opens another). */
    @Volatile var connections = 0
        private set

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (!request.headers["Upgrade"].equals("websocket", ignoreCase = true)) {
            return http?.dispatch(request) ?: MockResponse.Builder().code(404).build()
        }
        val token = request.url.queryParameter("token").orEmpty()
        if (!checkToken(token) || request.url.queryParameter("role") != "controller") {
            return MockResponse.Builder().code(401).build()
        }
        val deviceId = request.url.queryParameter("device").orEmpty()
        return MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                phone = webSocket
                device = deviceId
                connections++
                webSocket.send(buildJsonObject { put("t", "ready") }.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = Json.parseToJsonElement(text) as? JsonObject ?: return
                when ((message["t"] as? JsonPrimitive)?.content) {
                    "phone.agent.register" -> {
                        val protocol = (message["protocol"] as? JsonPrimitive)?.intOrNull ?: 0
                        webSocket.send(buildJsonObject {
                            put("t", "phone.agent.registered"); put("deviceId", deviceId); put("protocol", protocol)
                        }.toString())
                        registered += deviceId
                    }
                    "phone.agent.response" -> replies += message
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (phone === webSocket) phone = null
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (phone === webSocket) phone = null
            }
        }).build()
    }

    /** Waits until a phone registered; returns its device id. */
    fun awaitRegistered(timeoutMs: Long = 10_000): String =
        registered.poll(timeoutMs, TimeUnit.MILLISECONDS) ?: error("No phone registered within $timeoutMs ms")

    /**
     * Sends the phone a `phone.agent.request` for [method] with [fields] and waits for its reply.
     */
    fun request(method: String, fields: Map<String, String> = emptyMap(), timeoutMs: Long = 10_000): JsonObject {
        val id = "req-" + UUID.randomUUID()
        send(buildJsonObject {
            put("t", "phone.agent.request"); put("id", id); put("deviceId", device); put("method", method)
            fields.forEach { (k, v) -> put(k, v) }
        })
        while (true) {
            val reply = replies.poll(timeoutMs, TimeUnit.MILLISECONDS) ?: error("No reply to $method within $timeoutMs ms")
            if ((reply["id"] as? JsonPrimitive)?.content == id) return reply
        }
    }

    /** Sends [message] to the phone as is (e.g. `{"t":"error","code":"auth"}` or `{"t":"denied"}`). */
    fun send(message: JsonObject) {
        checkNotNull(phone) { "No phone connected" }.send(message.toString())
    }

    /** True while the phone's socket is open. */
    fun connected(): Boolean = phone != null
}
