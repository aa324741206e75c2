/*
 * Turns relay responses into app values and keeps secrets out of error text. origin validates a
 * user-entered relay address, and catalog appends "/v1" to that address for every model endpoint
 * it builds. loginConfig and catalog read parsed JSON bodies through the string and bool helpers,
 * which give null for missing or non-primitive fields. error and safeFailure build the exceptions
 * shown to users, and both pass text through redact.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.core.model.ModelEndpoint
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.ModelProtocol
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal object KelvinWire {

    const val DEFAULT_RELAY = "https://relay-main.example:6868"
    const val HONG_KONG_RELAY = "https://relay-hk.example"

    /**
     * Refuses credentials, non-root paths, queries and fragments, and plain
     * HTTP outside loopback hosts.
     */
    fun origin(raw: String): String {
        val normalised = raw.trim()
            .replace(Regex("^wss:"), "https:")
            .replace(Regex("^ws:"), "http:")
        val url = normalised.toHttpUrlOrNull()
            ?: throw IllegalArgumentException("中继地址无效")
        if (
            url.username.isNotEmpty() ||
                url.password.isNotEmpty() ||
                url.encodedPath != "/" ||
                url.query != null ||
                url.fragment != null
        ) {
            throw IllegalArgumentException("请填写中继的完整根地址")
        }
        // Only these three hosts may use plain HTTP. Any other host must use HTTPS.
        if (!url.isHttps && url.host !in setOf("localhost", "127.0.0.1", "::1")) {
            throw IllegalArgumentException("账号连接必须使用 HTTPS")
        }
        // The root path serialises with a trailing slash, which is removed so that callers can
        // append paths such as "/v1".
        return url.toString().trimEnd('/')
    }

    fun hints(): String =
        "pf=kk;tz=${TimeZone.getDefault().id}"

    /**
     * Returns a default KelvinLoginConfig unless region is one of the three known values, password
     * is exactly true, and phone and google are both booleans. A consentVersion that is not 1 to
     * 64 characters from [A-Za-z0-9._-] becomes null instead of failing.
     */
    fun loginConfig(body: JsonObject): KelvinLoginConfig {
        val methods = body["methods"] as? JsonObject
        val supported = body.string("region") in setOf("mainland", "other", "unknown") &&
            methods?.bool("password") == true &&
            (methods["phone"] as? JsonPrimitive)?.booleanOrNull != null &&
            (methods["google"] as? JsonPrimitive)?.booleanOrNull != null
        if (!supported) return KelvinLoginConfig()
        return KelvinLoginConfig(
            body.string("consentVersion")
                ?.takeIf { Regex("[A-Za-z0-9._-]{1,64}").matches(it) },
            body.string("presentation") == "overseas",
            true,
        )
    }

    /**
     * The message comes from a string "error" field first, then "error.message", then a top-level
     * "message". The code prefers the top-level field over the nested one. A missing or blank
     * message falls back to the text for the status.
     */
    fun error(status: Int, body: JsonObject, secrets: List<String> = emptyList()): KelvinApiException {
        val nested = body["error"] as? JsonObject
        val message = (body["error"] as? JsonPrimitive)?.contentOrNull
            ?: nested?.string("message")
            ?: body.string("message")
        val code = body.string("code") ?: nested?.string("code")
        val fallback = when (status) {
            401 -> "登录已失效，请重新登录 KelvinAI"
            403 -> "这个账号没有使用该功能的权限"
            402 -> "KelvinAI 额度不足，请在账号页面查看余额或充值"
            429 -> "请求过于频繁，请稍后重试"
            451 -> "当前账号或地区暂时不能使用该功能，请查看账号页面"
            else -> "KelvinAI 服务暂时不可用（HTTP $status）"
        }
        return KelvinApiException(
            status,
            code?.let { redact(it, secrets) },
            message?.takeIf { it.isNotBlank() }?.let { redact(it, secrets).take(800) } ?: fallback,
        )
    }

    /**
     * Each non-empty secret is masked in three forms: raw, JSON-escaped and URL-encoded. Longer
     * forms are replaced first, so a shorter form inside a longer one cannot leave part of it
     * visible.
     */
    internal fun redact(text: String, secrets: List<String>): String =
        secrets
            .filter { it.isNotEmpty() }
            .flatMap {
                listOf(
                    it,
                    JsonPrimitive(it).toString().removeSurrounding("\""),
                    URLEncoder.encode(it, "UTF-8"),
                )
            }
            .distinct()
            .sortedByDescending { it.length }
            .fold(text) { current, secret ->
                val masked = current.replace(secret, "<redacted>")
                // Also strip a truncated start of the secret left at the end of the text.
                val tailLength = (minOf(secret.length - 1, masked.length) downTo 8)
                    .firstOrNull { masked.endsWith(secret.take(it)) }
                // The tail check only matches prefixes of at least 8 characters that are shorter
                // than the secret. For a 10-character secret, text ending in its first 8
                // characters has those 8 masked. Secrets of 8 characters or fewer skip this step
                // because the range is empty.
                if (tailLength == null) masked
                else masked.dropLast(tailLength) + "<redacted>"
            }

    private fun safeText(secrets: List<String>, value: String): String = redact(value, secrets)

    /**
     * Rebuilds a failure with the secrets redacted from its text; anything
     * that is not a [KelvinApiException] or [ModelError] becomes an
     * [IOException] carrying only its redacted message.
     */
    internal fun safeFailure(error: Exception, secrets: List<String>): Exception = when (error) {
        is KelvinApiException ->
            KelvinApiException(error.status, error.code?.let { safeText(secrets, it) }, safeText(secrets, error.message ?: ""))

        is ModelError.BadResponse ->
            ModelError.BadResponse(safeText(secrets, error.message ?: "").removePrefix("模型返回了无法解析的内容").removePrefix(": "))

        is ModelError.Network -> ModelError.Network()
        is ModelError.Proxy -> ModelError.Proxy(error.failure)

        is ModelError.ModelNotFound ->
            ModelError.ModelNotFound(safeText(secrets, error.model), safeText(secrets, error.detail))

        is ModelError.ModelNotAvailable ->
            ModelError.ModelNotAvailable(safeText(secrets, error.model), safeText(secrets, error.detail))

        is ModelError.ToolsUnsupported ->
            ModelError.ToolsUnsupported(safeText(secrets, error.model))

        is ModelError.ChatGptNotEligible ->
            ModelError.ChatGptNotEligible(safeText(secrets, error.detail))

        is ModelError.SignInExpired ->
            ModelError.SignInExpired(safeText(secrets, error.account))

        is ModelError.AccountPlanNotAllowed ->
            ModelError.AccountPlanNotAllowed(safeText(secrets, error.account), safeText(secrets, error.detail))

        is ModelError -> error

        else -> IOException(safeText(secrets, error.message ?: "KelvinAI 连接失败"))
    }

    /**
     * Only rows that are objects, have a kind that is absent or "chat", and have a non-blank id
     * are kept. Rows with an unknown protocol are dropped. If an id repeats, the first row with it
     * wins.
     */
    fun catalog(body: JsonObject, relay: String): KelvinCatalog {
        val rows = (body["data"] as? JsonArray).orEmpty()
            .mapNotNull { it as? JsonObject }
        val chat = rows.filter { it.string("kind") in setOf(null, "chat") && !it.string("id").isNullOrBlank() }
        val models = chat.mapNotNull { row ->
            val protocol = when (row.string("protocol")) {
                null, "openai-compatible", "openai", "chat-completions" -> ModelProtocol.ChatCompletions
                "anthropic", "messages" -> ModelProtocol.Messages
                else -> return@mapNotNull null
            }
            // This cannot be null, because the chat filter already rejects missing or blank ids.
            val id = row.string("id")!!
            // A missing or blank label falls back to the id.
            val displayName = (row["label"] as? JsonPrimitive)
                ?.takeIf(JsonPrimitive::isString)
                ?.content
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?: id
            ListedModel(
                id = id,
                displayName = displayName,
                isChatCompletionModel = true,
                vision = row.bool("vision") == true,
                contextWindowTokens = (row["context_length"] as? JsonPrimitive)?.intOrNull?.takeIf { it > 0 },
                supportsReasoning = row.bool("reasoning") == true,
                endpoint = ModelEndpoint(protocol, "$relay/v1"),
                supportsTools = true,
                reasoningEfforts = if (row.bool("reasoning_effort") == true) {
                    // Models that declare reasoning_effort get all four levels. Every other model
                    // offers only "none".
                    listOf("none", "low", "medium", "high")
                } else {
                    listOf("none")
                },
            )
        }.distinctBy { it.id }
        // The later fallbacks consider only ids that survived protocol filtering, so the default
        // always names a listed model or is null.
        val modelIds = models.mapTo(mutableSetOf()) { it.id }

        // Default model: an exact deepseek v4.1 flash match, then one with a
        // numeric suffix, then a random listed row of the budget group.
        val cheap = chat.filter { it.string("id") in modelIds && it.string("group") == "国产超高性价比" }
        // Lowercases and strips everything but ASCII letters and digits.
        fun normalName(value: String): String =
            value.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "")
        // Names are normalised before matching, so "DeepSeek-V4.1-Flash" becomes
        // "deepseekv41flash" and matches exactly, while "deepseek-v4.1-flash-2" matches only the
        // suffix pattern. If no name matches, the pick from the group is random, so two calls can
        // return different defaults.
        val default = (
            models.find {
                normalName(it.displayName) == "deepseekv41flash" ||
                    normalName(it.id) == "deepseekv41flash"
            } ?: models.find {
                Regex("deepseekv41flash[0-9]+").matches(normalName(it.displayName)) ||
                    Regex("deepseekv41flash[0-9]+").matches(normalName(it.id))
            }
            )?.id ?: cheap.randomOrNull()?.string("id")
            // Otherwise the listed row with the lowest credits per token.
            ?: chat
                .filter { it.string("id") in modelIds }
                .mapNotNull { row ->
                    (row["credits_per_token"] as? JsonPrimitive)?.doubleOrNull
                        ?.takeIf { it.isFinite() && it >= 0.0 }?.let { row to it }
                }
                .minByOrNull { it.second }?.first?.string("id")
            ?: body.string("default_model")?.takeIf { it in modelIds }
            ?: models.firstOrNull()?.id

        // If the phone_vision_model key is present, vision_helper is never read, even when the
        // phone value is null. The chosen id is kept only if it names a listed model with vision.
        val helper = body.string(if (body.containsKey("phone_vision_model")) "phone_vision_model" else "vision_helper")
            ?.takeIf { helper -> models.any { it.id == helper && it.vision == true } }
        return KelvinCatalog(models, default, helper)
    }

    /** [JsonObject.string] called as `KelvinWire.string(body, key)`, as the account store does. */
    @JvmName("stringOf")
    fun string(body: JsonObject, key: String): String? = body.string(key)

    /**
     * Gives null for a missing key, a JSON null, an object or an array. Numbers and booleans come
     * back as their text.
     */
    internal fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Accepts true and false whether they were written as literals or as quoted strings. Anything
     * else is null.
     */
    internal fun JsonObject.bool(key: String): Boolean? =
        (this[key] as? JsonPrimitive)?.booleanOrNull
}
