package com.pelberio.mika.ui

import android.content.Context

/** The first-run onboarding screens, in the order they are shown. */
enum class OnboardingStep { Welcome, Model, Phone }

/**
 * Decides which onboarding step comes first and which follows another. Pure, so the whole
 * sequence can be worked out from [Inputs] alone.
 */
object Onboarding {
    /** What the decision needs to know about the app and the phone. */
    data class Inputs(
        val hasMainModel: Boolean,
        val modelSetupDone: Boolean,
        /** API 31+ and the built-in shell not running. */
        val phoneSetupNeeded: Boolean,
        val guideSeen: Boolean,
    )

    /** The first step still needed, or null when onboarding has nothing to show. */
    fun start(inputs: Inputs): OnboardingStep? =
        if (modelNeeded(inputs)) OnboardingStep.Welcome else phoneStep(inputs)

    /** The step after [step], or null when onboarding ends at the chat root. */
    fun next(step: OnboardingStep, inputs: Inputs): OnboardingStep? =
        when (step) {
            OnboardingStep.Welcome -> OnboardingStep.Model
            // The model step is left once it was marked done (a model picked, or put off with
            // "Later"), or a main model is set.
            OnboardingStep.Model -> if (modelNeeded(inputs)) OnboardingStep.Model else phoneStep(inputs)
            OnboardingStep.Phone -> null
        }

    // A main model set elsewhere (e.g. in Settings before onboarding existed) also counts.
    private fun modelNeeded(inputs: Inputs): Boolean = !inputs.hasMainModel && !inputs.modelSetupDone

    // The phone guide is offered once; after it was seen the user reaches it from Settings.
    private fun phoneStep(inputs: Inputs): OnboardingStep? =
        OnboardingStep.Phone.takeIf { inputs.phoneSetupNeeded && !inputs.guideSeen }
}

/** Persisted onboarding progress: whether the model step was finished. */
class OnboardingState(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("onboarding", Context.MODE_PRIVATE)

    /** True once the model step of onboarding was completed. */
    fun modelSetupDone(): Boolean = prefs.getBoolean(KEY_MODEL_DONE, false)

    /** Records that the model step was completed; written at once so a crash right after keeps it. */
    fun markModelSetupDone() {
        prefs.edit().putBoolean(KEY_MODEL_DONE, true).commit()
    }

    private companion object {
        const val KEY_MODEL_DONE = "model_setup_done"
    }
}
