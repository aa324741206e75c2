package com.pelberio.mika.core.model

/** A model request failure, with a message fit to show the user. */
sealed class ModelError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The reply could not be parsed. */
    class BadResponse(val detail: String) :
        ModelError(if (detail.isBlank()) "模型返回了无法解析的内容" else "模型返回了无法解析的内容: $detail")

    /** The provider could not be reached. */
    class Network(cause: Throwable? = null) :
        ModelError("Could not reach the model provider" + (cause?.message?.let { ": $it" } ?: ""), cause)

    /** The network proxy failed. */
    class Proxy(val failure: String) : ModelError("The network proxy failed: $failure")

    /** The key was refused (401/403). */
    class Unauthorized(val detail: String) : ModelError("The provider refused the API key: $detail")

    class ModelNotFound(val model: String, val detail: String) :
        ModelError("Model $model was not found: $detail")

    class ModelNotAvailable(val model: String, val detail: String) :
        ModelError("Model $model is not available: $detail")

    class ToolsUnsupported(val model: String) : ModelError("Model $model does not support tool calls")

    class ChatGptNotEligible(val detail: String) : ModelError("This ChatGPT account cannot be used: $detail")

    class SignInExpired(val account: String) : ModelError("The $account sign-in has expired; sign in again")

    class AccountPlanNotAllowed(val account: String, val detail: String) :
        ModelError("The $account plan does not allow this: $detail")

    class QuotaExceeded(val detail: String = "") :
        ModelError("The provider's quota is used up" + if (detail.isBlank()) "" else ": $detail")

    class RateLimited(val detail: String) : ModelError("Too many requests: $detail")

    /** Any other error status. */
    class Http(val status: Int, val detail: String) : ModelError("The provider answered HTTP $status: $detail")
}
