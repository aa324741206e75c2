// STAND-IN: replaces the Kelvin relay's HTTP part: /auth/login/config, /login, /token/refresh,
// /account/me, /v1/models, /v1/chat/completions and /app/versions. It has one account
// ([username], [password]) that it checks, issues and rotates bearer tokens, charges credits per
// chat and answers chats as the model-server stand-in does. [http] is its dispatcher, so the task
// bridge stand-in can wrap it and serve its WebSocket from the same server (see [start]).
package stubs.kelvin

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import stubs.modelserver.ChatAnswers

/**
 * A Kelvin relay on 127.0.0.1 with an ephemeral port. [url] is what the user types as the relay.
 * [wrap] lets another stand-in put its own dispatcher in front of [http].
 */
class KelvinRelay(
    val username: String = "ann",
    val password: String = "correct horse",
    @Volatile var credits: Double = 12.5,
    wrap: (http: Dispatcher, checkToken: (String) -> Boolean) -> Dispatcher = { http, _ -> http },
) : AutoCloseable {
    /** Token states: live ones work everywhere, expired ones only renew, revoked ones nowhere. */
    private enum class Token { Live, Expired, Revoked }

    private val tokens = ConcurrentHashMap<String, Token>()
    private val server = MockWebServer()
    val consentVersion = "2026-01"

    /** The chat models the account's catalog lists; the first is its default. */
    val models = listOf("deepseek-v4.1-flash", "kelvin-vision")

    /** How many token renewals the relay granted. */
    val refreshes = AtomicInteger()

    /** How many chats it answered. */
    val chats = AtomicInteger()

    /** The relay's HTTP dispatcher. */
    val http: Dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
    }

    init {
        server.dispatcher = wrap(http, ::checkToken)
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The relay's root, e.g. `http://127.0.0.1:PORT`. */
    val url: String get() = server.url("/").toString().trimEnd('/')

    /** Whether [token] is a live access token. */
    fun checkToken(token: String): Boolean = tokens[token] == Token.Live

    /** Lets every live token expire, so the next request with it gets 401 until it is renewed. */
    fun expireTokens() {
        tokens.replaceAll { _, state -> if (state == Token.Live) Token.Expired else state }
    }

    override fun close() = server.close()

    private fun answer(request: RecordedRequest): MockResponse {
        val bearer = request.headers["Authorization"]?.removePrefix("Bearer ")
            ?: request.headers["x-api-key"]
        val body = runCatching { Json.parseToJsonElement(request.body?.utf8().orEmpty()) as? JsonObject }.getOrNull()
        return when (request.url.encodedPath) {
            "/auth/login/config" -> ChatAnswers.json(200, buildJsonObject {
                put("region", "other"); put("consentVersion", consentVersion); put("presentation", "overseas")
                putJsonObject("methods") { put("password", true); put("phone", false); put("google", false) }
            })
            "/login" -> login(body)
            "/token/refresh" -> {
                // An expired token may still be renewed; the old one stops working either way.
                if (bearer == null || tokens[bearer] !in setOf(Token.Live, Token.Expired)) return denied()
                tokens[bearer] = Token.Revoked
                refreshes.incrementAndGet()
                ChatAnswers.json(200, buildJsonObject { put("token", issue()) })
            }
            "/account/me" -> if (!live(bearer)) denied() else ChatAnswers.json(200, buildJsonObject {
                put("username", username); put("credits", credits)
            })
            "/v1/models" -> if (!live(bearer)) denied() else ChatAnswers.json(200, buildJsonObject {
                putJsonArray("data") {
                    models.forEachIndexed { i, id ->
                        addJsonObject {
                            put("id", id); put("kind", "chat"); put("protocol", "openai")
                            put("label", id.replace('-', ' ').uppercase())
                            put("vision", id.contains("vision")); put("context_length", 64_000)
                            put("credits_per_token", 0.0001 * (i + 1))
                        }
                    }
                }
                put("default_model", models.first())
                put("phone_vision_model", models.last())
            })
            "/v1/chat/completions" -> {
                if (!live(bearer)) return denied()
                if (body == null) return ChatAnswers.error(400, "Request body is not a JSON object")
                if (credits <= 0) return ChatAnswers.json(402, buildJsonObject { put("error", "Not enough credits") })
                val model = (body["model"] as? JsonPrimitive)?.contentOrNull
                if (model !in models) return ChatAnswers.error(404, "The model `$model` does not exist")
                chats.incrementAndGet()
                credits = maxOf(0.0, credits - 0.01)
                ChatAnswers.completion(body)
            }
            "/app/versions" -> ChatAnswers.json(200, buildJsonObject {
                putJsonObject("platforms") {
                    putJsonObject("kira") {
                        put("product", "kira"); put("version", "3.3.0"); put("url", "$url/app/kira-3.3.0.apk")
                    }
                }
            })
            else -> ChatAnswers.error(404, "Unknown path ${request.url.encodedPath}")
        }
    }

    private fun login(body: JsonObject?): MockResponse {
        fun field(name: String) = (body?.get(name) as? JsonPrimitive)?.contentOrNull
        if (field("consentVersion") != consentVersion) {
            return ChatAnswers.json(400, buildJsonObject { put("error", "Accept the terms and privacy policy first"); put("code", "consent") })
        }
        if (!field("username").equals(username, ignoreCase = true) || field("password") != password) {
            return ChatAnswers.json(401, buildJsonObject { put("error", "Wrong username or password"); put("code", "credentials") })
        }
        return ChatAnswers.json(200, buildJsonObject { put("token", issue()); put("username", username) })
    }

    private fun issue(): String = ("kt-" + UUID.randomUUID()).also { tokens[it] = Token.Live }

    private fun live(token: String?) = token != null && tokens[token] == Token.Live

    private fun denied() = ChatAnswers.json(401, buildJsonObject { put("error", "Sign-in expired"); put("code", "auth") })
}
