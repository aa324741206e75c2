package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelRoles
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.voice.SpeechChoice
import com.pelberio.mika.voice.SpeechSettings
import com.pelberio.mika.voice.SystemCapability
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** What the model setup, models and speech-model screens show. */
data class ModelSetupUi(
    val providers: List<Provider> = emptyList(),
    val configs: List<ProviderConfig> = emptyList(),
    val roles: ModelRoles = ModelRoles(),
    /** Providers whose models are being listed. */
    val listing: Set<String> = emptySet(),
    /** The last listing failure per provider id. */
    val errors: Map<String, String> = emptyMap(),
    val adding: Boolean = false,
    val addError: String? = null,
    val speech: SpeechChoice = SpeechChoice.Auto,
    val systemSpeech: SystemCapability,
    /** The provider whose speech model is being tried, if any. */
    val speechTesting: String? = null,
) {
    /** The config [role] uses, if any. */
    fun configOf(role: ModelRole): ProviderConfig? = roles[role]?.let { id -> configs.firstOrNull { it.id == id } }

    /** Whether [role] uses [model] of provider [providerId]. */
    fun picked(role: ModelRole, providerId: String, model: String): Boolean =
        configOf(role)?.let { it.providerId == providerId && it.model == model } == true
}

/**
 * The actions of the model screens over [store], run on [scope]. [speech] is the speech setting
 * the speech-model page writes; [capability] tells what the phone's own recognizer can do.
 */
class ModelSetupViewModel(
    private val store: ProviderStore,
    private val scope: CoroutineScope,
    private val speech: SpeechSettings? = null,
    private val capability: () -> SystemCapability,
) {
    private data class Local(
        val listing: Set<String> = emptySet(),
        val errors: Map<String, String> = emptyMap(),
        val adding: Boolean = false,
        val addError: String? = null,
        val speechTesting: String? = null,
    )

    private val local = MutableStateFlow(Local())
    private val choice: StateFlow<SpeechChoice> = speech?.choice ?: MutableStateFlow(SpeechChoice.Auto)
    private val _speechProbe = MutableStateFlow<Map<String, String>>(emptyMap())

    /** Speech-model trial failures per provider id. */
    val speechProbe: StateFlow<Map<String, String>> = _speechProbe.asStateFlow()

    val state: StateFlow<ModelSetupUi> =
        combine(store.providers, store.configs, store.roles, local, choice) { providers, configs, roles, l, speechChoice ->
            ModelSetupUi(providers, configs, roles, l.listing, l.errors, l.adding, l.addError, speechChoice, capability(), l.speechTesting)
        }.stateIn(
            scope,
            SharingStarted.Eagerly,
            ModelSetupUi(store.providers.value, store.configs.value, store.roles.value, speech = choice.value, systemSpeech = capability()),
        )

    /** Lists the models of every API-key provider again, keeping each failure to show. */
    fun ensureListed() {
        store.providers.value.filter { it.signIn == null }.forEach { refresh(it.id) }
    }

    /** Lists provider [id]'s models again. */
    fun refresh(id: String) {
        local.update { it.copy(listing = it.listing + id) }
        scope.launch {
            val result = store.refreshModels(id)
            local.update { l ->
                l.copy(
                    listing = l.listing - id,
                    errors = result.error?.let { l.errors + (id to message(it)) } ?: (l.errors - id),
                )
            }
        }
    }

    /** Adds a provider after its models list; on failure the provider's error is shown instead. */
    fun addProvider(name: String, kind: ProviderConfig.Kind, baseUrl: String, apiKey: String, onAdded: (Provider) -> Unit = {}) {
        if (baseUrl.isBlank()) {
            local.update { it.copy(addError = ModelsCopy.URL_NEEDED) }
            return
        }
        local.update { it.copy(adding = true, addError = null) }
        scope.launch {
            try {
                val provider = store.addProvider(name, kind, baseUrl, apiKey)
                local.update { it.copy(adding = false) }
                onAdded(provider)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                local.update { it.copy(adding = false, addError = message(e)) }
            }
        }
    }

    fun pick(role: ModelRole, providerId: String, model: String) = store.pick(role, providerId, model)

    fun clearRole(role: ModelRole) = store.clearRole(role)

    fun removeProvider(id: String) = store.removeProvider(id)

    fun setVision(configId: String, sees: Boolean) = store.setVision(configId, sees)

    /** Saves [choice] as the speech engine. */
    fun pickSpeech(choice: SpeechChoice) {
        speech?.setChoice(choice)
    }

    /**
     * Tries provider [providerId] (its models must list) before saving [model] as the speech
     * model; [onDone] runs once it is saved. A failure is kept in [speechProbe].
     */
    fun pickSpeechModel(providerId: String, model: String, onDone: () -> Unit) {
        local.update { it.copy(speechTesting = providerId) }
        _speechProbe.update { it - providerId }
        scope.launch {
            val error = store.refreshModels(providerId).error
            local.update { it.copy(speechTesting = null) }
            if (error != null) {
                _speechProbe.update { it + (providerId to message(error)) }
            } else {
                pickSpeech(SpeechChoice.Provider(providerId, model))
                onDone()
            }
        }
    }

    fun clearSpeechProbe() {
        _speechProbe.value = emptyMap()
    }

    private fun message(e: Exception): String = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
}
