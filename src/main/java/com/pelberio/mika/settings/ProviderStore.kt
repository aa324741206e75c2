package com.pelberio.mika.settings

import android.content.Context
import com.pelberio.mika.core.model.AnthropicModel
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelEndpoint
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.ModelListResult
import com.pelberio.mika.core.model.ModelProtocol
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.model.OpenAiCompatModel
import com.pelberio.mika.core.model.StreamingChatModel
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.net.NetProxy
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/** A model provider the user added (base URL and key) or the signed-in Kelvin account. */
@Serializable
data class Provider(
    val id: String,
    val name: String,
    val kind: ProviderConfig.Kind,
    val baseUrl: String,
    /** The models it listed last time. */
    val models: List<ListedModel> = emptyList(),
    /** "kelvin-official" for the Kelvin account's provider; null for an API-key provider. */
    val signIn: String? = null,
    /** Extra headers the provider wants on every request. */
    val headers: Map<String, String> = emptyMap(),
)

/** One picked model of a provider: what a role points at. */
@Serializable
data class ProviderConfig(
    val id: String,
    val providerId: String,
    val kind: Kind,
    val baseUrl: String,
    val model: String,
    val capabilities: Capabilities = Capabilities(),
    /** The reasoning level picked for the model, null for the provider's default. */
    val reasoningEffort: String? = null,
) {
    /** The API family a provider speaks. */
    @Serializable
    enum class Kind { OpenAiCompat, OpenAiResponses, ChatGpt, Xai, Anthropic, Gemini }
}

/** Which config each role uses; null when the role has no model. */
@Serializable
data class ModelRoles(val main: String? = null, val vision: String? = null) {
    operator fun get(role: ModelRole): String? = when (role) {
        ModelRole.Main -> main
        ModelRole.Vision -> vision
    }

    fun with(role: ModelRole, configId: String?): ModelRoles = when (role) {
        ModelRole.Main -> copy(main = configId)
        ModelRole.Vision -> copy(vision = configId)
    }
}

/** What a model client needs beyond the config: headers and the reasoning settings. */
data class ClientSetup(
    val headers: Map<String, String> = emptyMap(),
    val reasoningEffort: String? = null,
    /** The thinking types the model accepts (Anthropic), best first. */
    val thinkingTypes: List<String> = emptyList(),
)

/** Providers the add-provider form offers by name. */
object ProviderPresets {
    /** A known provider: where it lives and the reasoning levels its models take. */
    data class Preset(
        val name: String,
        val kind: ProviderConfig.Kind,
        val baseUrl: String,
        val reasoningLevels: List<String> = emptyList(),
    )

    val all = listOf(
        Preset("OpenAI", ProviderConfig.Kind.OpenAiCompat, "https://api.openai.com/v1", listOf("minimal", "low", "medium", "high")),
        Preset("Anthropic", ProviderConfig.Kind.Anthropic, "https://api.anthropic.com"),
        Preset("DeepSeek", ProviderConfig.Kind.OpenAiCompat, "https://api.deepseek.com/v1"),
        Preset("OpenRouter", ProviderConfig.Kind.OpenAiCompat, "https://openrouter.ai/api/v1", listOf("low", "medium", "high")),
        Preset("Gemini", ProviderConfig.Kind.Gemini, "https://generativelanguage.googleapis.com/v1beta/openai"),
        Preset("xAI", ProviderConfig.Kind.Xai, "https://api.x.ai/v1"),
    )

    /** The preset whose base URL [baseUrl] is, ignoring a trailing slash. */
    fun forBaseUrl(baseUrl: String): Preset? =
        all.firstOrNull { it.baseUrl.trimEnd('/').equals(baseUrl.trim().trimEnd('/'), ignoreCase = true) }
}

/**
 * The providers, the picked models (configs) and the roles, kept in SharedPreferences, with the
 * API keys in a preferences file of their own. When [account] is given, its signed-in catalog
 * is kept in step as a provider (see [observeAccount]).
 */
class ProviderStore(
    context: Context,
    private val usage: UsageCounter? = null,
    private val account: KelvinAccountStore? = null,
) {
    private val prefs = context.getSharedPreferences("providers", Context.MODE_PRIVATE)
    private val keys = context.getSharedPreferences("provider-keys", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _providers = MutableStateFlow(read("providers") { Json.decodeFromString<List<Provider>>(it) } ?: emptyList())
    private val _configs = MutableStateFlow(read("configs") { Json.decodeFromString<List<ProviderConfig>>(it) } ?: emptyList())
    private val _roles = MutableStateFlow(read("roles") { Json.decodeFromString<ModelRoles>(it) } ?: ModelRoles())
    val providers: StateFlow<List<Provider>> = _providers.asStateFlow()
    val configs: StateFlow<List<ProviderConfig>> = _configs.asStateFlow()
    val roles: StateFlow<ModelRoles> = _roles.asStateFlow()

    init {
        // The saved proxy must be in force before the first model request.
        NetProxyStore.get(context)
        account?.let { scope.launch { observeAccount(it) } }
    }

    /**
     * The Kelvin account when the main model is the account's, so the store is backed by it;
     * null when the user's own providers are in use.
     */
    val kelvinAccount: KelvinAccountStore?
        get() = account?.takeIf { configFor(ModelRole.Main)?.let { provider(it.providerId)?.signIn } == KELVIN_SIGN_IN }

    fun provider(id: String): Provider? = _providers.value.firstOrNull { it.id == id }

    /** The saved API key of provider [id], "" when none. */
    fun providerKey(id: String): String = keys.getString(id, "").orEmpty()

    /** The headers every request to [provider] carries. */
    fun clientHeaders(provider: Provider): Map<String, String> = provider.headers

    /** The config [role] uses, or null when the role has none. */
    fun configFor(role: ModelRole): ProviderConfig? =
        _roles.value[role]?.let { id -> _configs.value.firstOrNull { it.id == id } }

    /** A ready client for [role], or null when no model is picked for it. */
    fun modelFor(role: ModelRole = ModelRole.Main): ChatModel? = configFor(role)?.let { config ->
        buildModel(config, null, null, ClientSetup(provider(config.providerId)?.let(::clientHeaders).orEmpty(), config.reasoningEffort))
    }

    /**
     * Checks [baseUrl] and [apiKey] by listing the provider's models and saves the provider only
     * when that works; the listing's [ModelError] is thrown otherwise.
     */
    suspend fun addProvider(name: String, kind: ProviderConfig.Kind, baseUrl: String, apiKey: String): Provider {
        val url = baseUrl.trim().trimEnd('/')
        val listed = listAvailable(kind, url, apiKey.trim(), emptyMap())
        listed.error?.let { throw it }
        val provider = Provider(
            "p-" + UUID.randomUUID().toString().take(8),
            name.trim().ifEmpty { ProviderPresets.forBaseUrl(url)?.name ?: url.substringAfter("://").substringBefore('/') },
            kind, url, listed.models,
        )
        keys.edit().putString(provider.id, apiKey.trim()).apply()
        update(_providers, "providers", _providers.value + provider)
        return provider
    }

    /** Lists provider [id]'s models again and keeps them when the listing works. */
    suspend fun refreshModels(id: String): ModelListResult {
        val provider = provider(id) ?: return ModelListResult(error = IllegalArgumentException("No provider $id"))
        // The account's catalog comes from the account, not from a listing.
        if (provider.signIn == KELVIN_SIGN_IN) return ModelListResult(provider.models)
        val listed = listAvailable(provider.kind, provider.baseUrl, providerKey(id), clientHeaders(provider))
        if (listed.error == null) update(_providers, "providers", _providers.value.map { if (it.id == id) it.copy(models = listed.models) else it })
        return listed
    }

    /** Removes provider [id], its key, its configs and the roles that used them. */
    fun removeProvider(id: String) {
        keys.edit().remove(id).apply()
        dropProviders { it.id == id }
    }

    /** Points [role] at [model] of provider [providerId], making the config on first use. */
    fun pick(role: ModelRole, providerId: String, model: String) {
        val provider = provider(providerId) ?: return
        val config = _configs.value.firstOrNull { it.providerId == providerId && it.model == model }
            ?: newConfig(provider, model).also { update(_configs, "configs", _configs.value + it) }
        update(_roles, "roles", _roles.value.with(role, config.id))
    }

    /** Leaves [role] without a model. */
    fun clearRole(role: ModelRole) = update(_roles, "roles", _roles.value.with(role, null))

    /** Sets whether config [configId]'s model sees images. */
    fun setVision(configId: String, sees: Boolean) = editConfig(configId) { it.copy(capabilities = it.capabilities.copy(vision = sees)) }

    /** Sets the reasoning level of config [configId]. */
    fun setReasoningEffort(configId: String, effort: String?) = editConfig(configId) { it.copy(reasoningEffort = effort) }

    /** Records whether the vision model's pointing at screen elements was confirmed. */
    suspend fun setGroundingVerified(verified: Boolean) {
        val vision = configFor(ModelRole.Vision) ?: return
        editConfig(vision.id) { it.copy(capabilities = it.capabilities.copy(groundingVerified = verified)) }
    }

    /**
     * A client for [config], with [modelId] and [endpoint] overriding the config's model and
     * address when given. Every reply's tokens are counted for the config's provider.
     */
    fun buildModel(config: ProviderConfig, modelId: String?, endpoint: ModelEndpoint?, clientSetup: ClientSetup): ChatModel {
        val cfg = if (modelId != null) config.copy(model = modelId) else config
        val provider = provider(cfg.providerId)
        val listedEndpoint = endpoint ?: provider?.models?.firstOrNull { it.id == cfg.model }?.endpoint
        val model: StreamingChatModel = if (provider?.signIn == KELVIN_SIGN_IN) {
            val account = account ?: throw ModelError.SignInExpired("KelvinAI")
            KelvinChatModel(account, cfg.providerId, cfg, listedEndpoint, clientSetup, modelHttp)
        } else {
            val (kind, base) = adapterFor(cfg, listedEndpoint)
            val key = providerKey(cfg.providerId)
            if (kind == ProviderConfig.Kind.Anthropic) AnthropicModel(
                baseUrl = base, apiKey = key, model = cfg.model, capabilities = cfg.capabilities, http = modelHttp,
                extraHeaders = clientSetup.headers, reasoningEffort = clientSetup.reasoningEffort ?: "none",
                thinkingByCapability = clientSetup.thinkingTypes,
            ) else OpenAiCompatModel(
                baseUrl = base, apiKey = key, model = cfg.model, capabilities = cfg.capabilities, http = modelHttp,
                extraHeaders = clientSetup.headers, reasoningEffort = clientSetup.reasoningEffort ?: "none",
            )
        }
        return if (usage == null) model else Counted(model, cfg.providerId, usage)
    }

    /**
     * Keeps the Kelvin account's provider in step with [state]: signed in, its catalog is the
     * provider's model list (and its default model becomes the main model when none is picked);
     * signed out, the provider and the roles on it go.
     */
    fun syncKelvin(state: KelvinAccountState) {
        if (!state.signedIn) {
            dropProviders { it.signIn == KELVIN_SIGN_IN }
            return
        }
        val id = kelvinProviderId(state.relayUrl, state.username)
        dropProviders { it.signIn == KELVIN_SIGN_IN && it.id != id }
        val existing = provider(id)
        val provider = Provider(
            id, "KelvinAI", ProviderConfig.Kind.OpenAiCompat, state.relayUrl + "/v1",
            state.catalog?.models ?: existing?.models.orEmpty(), KELVIN_SIGN_IN,
        )
        update(_providers, "providers", if (existing == null) _providers.value + provider else _providers.value.map { if (it.id == id) provider else it })
        val catalog = state.catalog ?: return
        if (_roles.value.main == null) catalog.defaultModel?.let { pick(ModelRole.Main, id, it) }
        if (_roles.value.vision == null) catalog.visionHelper?.let { pick(ModelRole.Vision, id, it) }
    }

    private fun newConfig(provider: Provider, model: String): ProviderConfig {
        val listed = provider.models.firstOrNull { it.id == model }
        return ProviderConfig(
            "c-" + UUID.randomUUID().toString().take(8), provider.id, provider.kind, provider.baseUrl, model,
            Capabilities(
                vision = listed?.vision == true,
                tools = listed?.supportsTools != false,
                reasoning = listed?.supportsReasoning == true,
                contextWindowTokens = listed?.contextWindowTokens,
            ),
        )
    }

    private fun editConfig(id: String, change: (ProviderConfig) -> ProviderConfig) =
        update(_configs, "configs", _configs.value.map { if (it.id == id) change(it) else it })

    @Synchronized
    private fun dropProviders(which: (Provider) -> Boolean) {
        val gone = _providers.value.filter(which).map { it.id }.toSet()
        if (gone.isEmpty()) return
        val goneConfigs = _configs.value.filter { it.providerId in gone }.map { it.id }.toSet()
        // Roles go first, so no reader sees a role on a config that is already gone.
        val roles = _roles.value
        update(_roles, "roles", ModelRoles(roles.main?.takeIf { it !in goneConfigs }, roles.vision?.takeIf { it !in goneConfigs }))
        update(_configs, "configs", _configs.value.filterNot { it.id in goneConfigs })
        update(_providers, "providers", _providers.value.filterNot { it.id in gone })
    }

    private inline fun <reified T> update(flow: MutableStateFlow<T>, key: String, value: T) {
        synchronized(this) {
            flow.value = value
            prefs.edit().putString(key, Json.encodeToString(value)).apply()
        }
    }

    private fun <T> read(key: String, decode: (String) -> T): T? =
        prefs.getString(key, null)?.let { runCatching { decode(it) }.getOrNull() }

    /** Counts each reply's tokens for [providerId]; otherwise passes calls through. */
    private class Counted(
        private val inner: StreamingChatModel,
        private val providerId: String,
        private val usage: UsageCounter,
    ) : StreamingChatModel by inner {
        override suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>): ModelReply =
            inner.complete(system, messages, tools).also { usage.record(providerId, it.usage) }

        override suspend fun completeStreaming(
            system: String,
            messages: List<Message>,
            tools: List<ToolSpec>,
            onText: (String) -> Unit,
        ): ModelReply = inner.completeStreaming(system, messages, tools, onText).also { usage.record(providerId, it.usage) }
    }

    companion object {
        const val KELVIN_SIGN_IN = "kelvin-official"

        /** The one HTTP client model requests share; it follows the app's proxy setting. */
        val modelHttp: OkHttpClient by lazy {
            NetProxy.shared.client(
                OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS),
            )
        }

        /** The provider id of the Kelvin account [username] at [relayUrl]. */
        fun kelvinProviderId(relayUrl: String, username: String): String =
            "kelvin:" + relayUrl.trimEnd('/') + "|" + username.trim().lowercase()

        /**
         * The client family and base URL a request for [config] goes to: the listed model's own
         * endpoint when it has one, else the config's.
         */
        fun adapterFor(config: ProviderConfig, endpoint: ModelEndpoint?): Pair<ProviderConfig.Kind, String> = when (endpoint?.protocol) {
            ModelProtocol.Messages -> ProviderConfig.Kind.Anthropic to endpoint.baseUrl.removeSuffix("/v1")
            ModelProtocol.ChatCompletions ->
                (if (config.kind == ProviderConfig.Kind.Anthropic) ProviderConfig.Kind.OpenAiCompat else config.kind) to endpoint.baseUrl
            null -> config.kind to
                if (config.kind == ProviderConfig.Kind.Anthropic) config.baseUrl.trimEnd('/').removeSuffix("/v1") else config.baseUrl
        }

        /** Lists the models at [baseUrl]; a failure is returned in [ModelListResult.error]. */
        suspend fun listAvailable(
            kind: ProviderConfig.Kind,
            baseUrl: String,
            apiKey: String,
            headers: Map<String, String>,
        ): ModelListResult = try {
            ModelListResult(
                if (kind == ProviderConfig.Kind.Anthropic) {
                    AnthropicModel.listModels(baseUrl.trimEnd('/').removeSuffix("/v1"), apiKey, modelHttp, headers)
                } else {
                    OpenAiCompatModel.listModels(baseUrl, apiKey, modelHttp, headers)
                },
            )
        } catch (e: ModelError) {
            ModelListResult(error = e)
        }
    }
}
