package com.pelberio.mika.core.model

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** The HTTP plumbing both model clients share: requests, status mapping, JSON reading. */
internal object ModelHttp {
    private val JSON = "application/json".toMediaType()

    fun post(url: String, body: JsonObject, headers: Map<String, String>): Request =
        Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }
            .post(body.toString().toRequestBody(JSON)).build()

    fun get(url: String, headers: Map<String, String>): Request =
        Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.get().build()

    /**
     * Runs [request] and hands the successful response to [read] on an IO thread. An error status
     * becomes the matching [ModelError], a transport failure [ModelError.Network]. A cancel of the
     * caller cancels the HTTP call itself (a read blocked on the socket never sees an interrupt),
     * so a stopped run does not wait for the reply.
     */
    suspend fun <T> call(http: OkHttpClient, request: Request, model: String, read: (Response) -> T): T =
        suspendCancellableCoroutine { waiting ->
            val call = http.newCall(request)
            waiting.invokeOnCancellation { call.cancel() }
            Dispatchers.IO.asExecutor().execute { waiting.resumeWith(runCatching { run(call, model, read) }) }
        }

    private fun <T> run(call: Call, model: String, read: (Response) -> T): T {
        val response = try {
            call.execute()
        } catch (e: IllegalArgumentException) {
            throw ModelError.Network(e)
        } catch (e: IOException) {
            throw ModelError.Network(e)
        }
        return response.use {
            if (!it.isSuccessful) throw statusError(it.code, it.body.string(), model)
            try {
                read(it)
            } catch (e: ModelError) {
                throw e
            } catch (e: IOException) {
                throw ModelError.Network(e)
            } catch (e: Exception) {
                // Wrong JSON types and missing fields land here.
                throw ModelError.BadResponse(e.message.orEmpty().take(200))
            }
        }
    }

    /** Maps an error status and its body to the [ModelError] the user sees. */
    fun statusError(status: Int, body: String, model: String): ModelError {
        val detail = errorText(body)
        return when (status) {
            401, 403 -> ModelError.Unauthorized(detail)
            402 -> ModelError.QuotaExceeded(detail)
            404 -> ModelError.ModelNotFound(model, detail)
            429 -> ModelError.RateLimited(detail)
            else -> ModelError.Http(status, detail)
        }
    }

    /** The provider's own error message when the body carries one, else the body's start. */
    private fun errorText(body: String): String {
        val parsed = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()
        val error = parsed?.get("error")
        return (error as? JsonObject)?.str("message")
            ?: (error as? JsonPrimitive)?.contentOrNull
            ?: parsed?.str("message")
            ?: body.take(300)
    }

    /** Parses a body as a JSON object or fails with [ModelError.BadResponse]. */
    fun parseObject(text: String): JsonObject =
        runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            ?: throw ModelError.BadResponse(text.take(200))

    /** Parses tool arguments, which providers send as a JSON object or as a string holding one. */
    fun arguments(element: JsonElement?): JsonObject = when (element) {
        null -> JsonObject(emptyMap())
        is JsonObject -> element
        is JsonPrimitive -> element.contentOrNull?.takeIf { it.isNotBlank() }?.let(::parseObject)
            ?: JsonObject(emptyMap())
        else -> throw ModelError.BadResponse("tool arguments")
    }

    /** Reads a server-sent event stream, calling [onData] with each `data:` payload. */
    fun sse(response: Response, onData: (event: String?, data: String) -> Unit) {
        val source = response.body.source()
        var event: String? = null
        while (true) {
            val line = source.readUtf8Line() ?: break
            when {
                line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                line.startsWith("data:") -> onData(event, line.removePrefix("data:").trim())
                line.isEmpty() -> event = null
            }
        }
    }

    fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
    fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
    fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray

    /** The media type of base64 image bytes, told by their first bytes. */
    fun imageType(base64: String): String = if (base64.startsWith("/9j/")) "image/jpeg" else "image/png"
}
