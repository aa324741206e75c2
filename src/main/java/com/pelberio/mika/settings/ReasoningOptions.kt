package com.pelberio.mika.settings

import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.settings.ProviderConfig.Kind

/**
 * Resonemangsnivåer som väljaren ska visa för en modell.
 *
 * Tre fall, i prioritetsordning:
 * 1. Providern rapporterade explicita nivåer → de, verbatim [fromProvider]=true.
 * 2. Providern rapporterade att modellen inte resonerar → inga nivåer alls.
 * 3. Ingen uppgift → statisk fallback efter providerfamilj ([fromProvider]=false),
 *    eller null där familjen saknar kända nivåer.
 */
data class ReasoningOptions(val levels: List<String>, val fromProvider: Boolean) {
    companion object {
        private val manualLevels = listOf("none", "minimal", "low", "medium", "high", "xhigh", "max")

        fun of(config: ProviderConfig, listed: ListedModel?): ReasoningOptions? {
            // Explicit provider levels win even when reasoning is false. An empty list is returned
            // as it is, with fromProvider=true.
            listed?.reasoningEfforts?.let { return ReasoningOptions(it, true) }
            // Only an explicit false means no levels. A null value falls through to the family
            // fallback.
            if (listed?.reasoning == false) return ReasoningOptions(emptyList(), true)
            // The fallback is chosen by the adapter kind, which takes the listed model's endpoint
            // into account.
            return when (ProviderStore.adapterFor(config, listed?.endpoint).first) {
                Kind.Anthropic -> null
                Kind.Gemini -> null
                Kind.OpenAiResponses, Kind.ChatGpt, Kind.Xai -> ReasoningOptions(manualLevels, false)
                // An empty preset list gives null, the same as having no preset.
                Kind.OpenAiCompat -> ProviderPresets.forBaseUrl(config.baseUrl)
                    ?.reasoningLevels?.takeIf { it.isNotEmpty() }
                    ?.let { ReasoningOptions(it, false) }
            }
        }
    }
}
