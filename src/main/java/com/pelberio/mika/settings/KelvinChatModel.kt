/*
 * Runs chat completions through the KelvinAI relay for a signed-in account, handing the protocol
 * work to an Anthropic-style or OpenAI-compatible model chosen by the endpoint's protocol. Each
 * call fetches a session and builds an HTTP client for it. That client's interceptor rewrites
 * every request body through officialRequest and inspects every error reply before the delegate
 * runs. Error replies are stored in two atomic slots and read only if the delegate throws. A
 * context failure ends the call, a first 401 retries once with a refreshed session, and other
 * stored statuses become ModelError values.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.model.AnthropicModel
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelEndpoint
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.ModelProtocol
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.OpenAiCompatModel
import com.pelberio.mika.core.model.StreamingChatModel
import com.pelberio.mika.core.model.ToolSpec
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer

class KelvinChatModel(
    private val account: KelvinAccountStore,
    private val owner: String,
    private val cfg: ProviderConfig,
    private val endpoint: ModelEndpoint?,
    private val setup: ClientSetup,
    private val http: OkHttpClient,
) : StreamingChatModel {
    /**
     * Both properties read cfg on each access, so they follow whatever that config reports.
     */
    override val name: String get() = cfg.model
    override val capabilities: Capabilities get() = cfg.capabilities

    override suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>): ModelReply =
        execute { it.complete(system, messages, tools) }

    override suspend fun completeStreaming(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
        onText: (String) -> Unit,
    ): ModelReply = execute { it.completeStreaming(system, messages, tools, onText) }

    /**
     * Runs the call at most twice. The first attempt uses the current session and the second
     * forces a refresh. Every path through the second attempt either returns or throws.
     */
    private suspend fun execute(call: suspend (StreamingChatModel) -> ModelReply): ModelReply {
        repeat(2) { attempt ->
            val session = try {
                // Only the second attempt, reached after a first-attempt 401, asks the store for a
                // refreshed session.
                account.session(forceRefresh = attempt > 0)
            } catch (e: KelvinApiException) {
                // A 401 while fetching the session means the sign-in is gone. Other API statuses
                // and I/O errors are reported as network failures, and a null session also counts
                // as an expired sign-in.
                if (e.status == 401) throw ModelError.SignInExpired("KelvinAI")
                throw ModelError.Network(e)
            } catch (e: IOException) { throw ModelError.Network(e) }
                ?: throw ModelError.SignInExpired("KelvinAI")
            // The session must map to the same provider id this model was built for. A session for
            // another relay or username is refused as an expired sign-in.
            if (ProviderStore.kelvinProviderId(session.relayUrl, session.username) != owner)
                throw ModelError.SignInExpired("KelvinAI")
            // Fresh slots are made for each attempt, so a failure seen on the first attempt cannot
            // leak into the second. Within an attempt, a later error reply overwrites an earlier
            // one.
            val failure = AtomicReference<KelvinApiException?>(null)
            val terminal = AtomicReference<KelvinApiException?>(null)
            // With redirects off, a 3xx reply has a code below 400 and reaches the delegate
            // unchanged instead of being followed.
            val sessionClient = http.newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .addInterceptor { chain ->
                    val response = chain.proceed(officialRequest(chain.request()))
                    if (response.code < 400) return@addInterceptor response
                    val body = runCatching {
                        // peekBody reads at most 16 KiB without consuming the body, so the
                        // delegate can still read it. Unparseable or non-object bodies become an
                        // empty object.
                        Json.parseToJsonElement(response.peekBody(16 * 1024).string()) as? JsonObject
                    }.getOrNull() ?: JsonObject(emptyMap())
                    // Auth and entitlement statuses are recorded so the caller can map or retry them.
                    if (response.code in setOf(401, 402, 403, 451))
                        failure.set(KelvinWire.error(response.code, body, listOf(session.token)))
                    // This check runs for every status of 400 or more, including the ones recorded
                    // above, and terminal failures take precedence later.
                    terminalFailure(response.code, body, session.token)?.let(terminal::set)
                    response
                }
                .build()
            // Only the Messages protocol selects the Anthropic model. A null endpoint or any other
            // protocol uses the OpenAI-compatible one with "/v1" appended to the relay URL.
            val model = if (endpoint?.protocol == ModelProtocol.Messages) AnthropicModel(
                baseUrl = session.relayUrl,
                apiKey = session.token,
                model = cfg.model,
                capabilities = capabilities,
                http = sessionClient,
                extraHeaders = setup.headers,
                reasoningEffort = setup.reasoningEffort ?: "none",
                thinkingByCapability = setup.thinkingTypes,
            ) else OpenAiCompatModel(
                baseUrl = session.relayUrl + "/v1",
                apiKey = session.token,
                model = cfg.model,
                capabilities = capabilities,
                http = sessionClient,
                extraHeaders = setup.headers,
                reasoningEffort = setup.reasoningEffort ?: "none",
            )
            try {
                return call(model)
            } catch (cancelled: CancellationException) {
                // Rethrown unchanged so that cancellation is never mapped to a model error or
                // retried.
                throw cancelled
            } catch (e: Exception) {
                terminal.get()?.let {
                    account.noteError(it, session)
                    throw it
                }
                // Recorded statuses are consulted only when the call throws. If nothing was
                // recorded, the original exception is converted by KelvinWire.safeFailure.
                val observed = failure.get() ?: throw KelvinWire.safeFailure(e, listOf(session.token))
                // Example: a 401 on attempt 0 skips to attempt 1 with forceRefresh true. A 401 on
                // attempt 1 falls through to SignInExpired.
                if (observed.status == 401 && attempt == 0) return@repeat
                account.noteError(observed, session)
                // Statuses 403 and 451 land in the else branch as ModelNotAvailable carrying the
                // relay's message.
                throw when (observed.status) {
                    401 -> ModelError.SignInExpired("KelvinAI")
                    402 -> ModelError.QuotaExceeded()
                    else -> ModelError.ModelNotAvailable(cfg.model, observed.message.orEmpty())
                }
            }
        }
        throw ModelError.SignInExpired("KelvinAI")
    }

    // Returns a failure that ends the request when the relay reports a rejected or exhausted context.
    private fun terminalFailure(status: Int, body: JsonObject, token: String): KelvinApiException? {
        // Without an "error" object nothing is terminal, so an empty fallback body always yields
        // null.
        val error = body["error"] as? JsonObject ?: return null
        fun int(name: String) = (error[name] as? JsonPrimitive)?.intOrNull
        fun string(name: String) = (error[name] as? JsonPrimitive)?.contentOrNull
        val upstream = int("status")?.takeIf { it in 400..599 }
        val recovery = error["contextRecovery"] as? JsonObject
        fun recoveryInt(name: String) = (recovery?.get(name) as? JsonPrimitive)?.intOrNull
        val attempted = recoveryInt("attemptedMembers")
        val candidates = recoveryInt("candidateMembers")
        val stop = (recovery?.get("stopReason") as? JsonPrimitive)?.contentOrNull
        // Example: attemptedMembers 3, candidateMembers 5 and stopReason "time_budget" qualify.
        // Candidates 2 with attempted 3 does not, because candidates must be at least attempted.
        val exactRecovery = attempted != null && candidates != null &&
            attempted in 0..100_000 && candidates in attempted..100_000 &&
            stop in setOf("candidates_exhausted", "attempt_budget", "time_budget", "other_error")
        val rejected = string("code") == "upstream_context_rejected"
        // Example: an HTTP 502 whose error.status is 422 matches, and the returned error carries
        // 422 rather than 502.
        val genericContext = status == 502 && upstream in setOf(400, 422)
        return if (rejected || exactRecovery || genericContext)
            KelvinWire.error(upstream ?: status, body, listOf(token))
        else null
    }

    private fun officialRequest(request: Request): Request {
        // Requests without a body, such as GET, pass through with no hints header.
        val original = request.body ?: return request
        val buffer = Buffer()
        original.writeTo(buffer)
        // The body must be a JSON object, or jsonObject throws inside the interceptor.
        val body = Json.parseToJsonElement(buffer.readUtf8()).jsonObject.toMutableMap()
        body -= "reasoning_effort"
        body -= "reasoning_effort_budget"
        body -= "thinking"
        // These four keys are removed even when the model lacks reasoning, so such requests carry
        // no reasoning fields at all.
        body -= "output_config"
        // Client-side reasoning fields are replaced by a fixed token budget for the configured level.
        if (capabilities.reasoning) {
            val level = setup.reasoningEffort ?: "none"
            // Example: "medium" gives 2048. "none", a null level or any unknown text gives 0,
            // which disables thinking for both protocols.
            val budget = when (level) {
                "high" -> 4096
                "medium" -> 2048
                "low" -> 1024
                else -> 0
            }
            if (budget == 0) body["thinking"] = buildJsonObject { put("type", "disabled") }
            else if (endpoint?.protocol == ModelProtocol.Messages)
                body["thinking"] = buildJsonObject {
                    put("type", "enabled")
                    put("budget_tokens", budget)
                }
            else body["reasoning_effort_budget"] = JsonPrimitive(budget)
        }
        // The rebuilt body keeps the original content type and method, and the hints header
        // replaces any existing value.
        return request.newBuilder()
            .header("x-kelvin-hints", KelvinWire.hints())
            .method(
                request.method,
                JsonObject(body).toString().toRequestBody(original.contentType()),
            )
            .build()
    }
}
