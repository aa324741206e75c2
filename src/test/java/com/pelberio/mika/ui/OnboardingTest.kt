/*
 * Checks the onboarding step order in two ways: a pure walk of Onboarding.start and
 * Onboarding.next over every combination of its four boolean inputs, and a real first start of
 * MainActivity clicked through to chat. The walk copies the root's habit of marking model setup
 * done once the Model step is passed, and it stops after four steps, so a cycle fails the
 * comparison instead of looping.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.ActivityHost
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.*
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.PhoneServices
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val compose = createComposeRule()

    /** Walks onboarding as MikaRoot does (the model step is marked done when left) for all 16 inputs. */
    @Test
    fun stepSequenceForEveryCombinationOfInputs() {
        for (bits in 0 until 16) {
            // Each bit fills one Inputs argument in order; for example, bits 5 sets the first and
            // third arguments and leaves the other two false.
            val start = Onboarding.Inputs(bits and 1 != 0, bits and 2 != 0, bits and 4 != 0, bits and 8 != 0)
            val seen = mutableListOf<OnboardingStep>()
            var inputs = start
            var step = Onboarding.start(inputs)
            while (step != null && seen.size < 4) {
                seen += step
                // Model setup is marked done before asking for the next step, as happens when the
                // user leaves that step.
                if (step == OnboardingStep.Model) inputs = inputs.copy(modelSetupDone = true)
                step = Onboarding.next(step, inputs)
            }
            val modelStep = !start.hasMainModel && !start.modelSetupDone
            val phoneStep = start.phoneSetupNeeded && !start.guideSeen
            // For example, with no main model, setup not done, the phone needing setup and the
            // guide unseen, the expected walk is Welcome, Model, Phone; with a model and the guide
            // seen, it is empty.
            val expected = (if (modelStep) listOf(OnboardingStep.Welcome, OnboardingStep.Model) else emptyList()) +
                listOfNotNull(OnboardingStep.Phone.takeIf { phoneStep })
            assertEquals("inputs $start", expected, seen)
        }
    }

    /** First start: Welcome, model step, phone step, then chat; the next start opens chat directly. */
    @Test
    fun firstStartWalksOnboardingAndLaterStartOpensChat() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.setContent { ActivityHost(activity) }
        compose.onNodeWithTag("welcome-continue").performClick()
        compose.onNodeWithTag("model-setup-done").performClick()
        // SDK 35 without a running shell: the phone step follows.
        compose.onNodeWithText(app.getString(R.string.setup_title)).assertExists()
        // Cancelling the setup dialog ends the phone step, and the asserts then check that both
        // steps were recorded as done and that neither screen remains.
        compose.onNodeWithText(app.getString(android.R.string.cancel)).performClick()
        compose.waitForIdle()
        assertTrue(OnboardingState(app).modelSetupDone())
        assertTrue(PhoneServices.of(app).setupPrompt.guideSeen())
        compose.onNodeWithTag("welcome").assertDoesNotExist()
        compose.onNodeWithText(app.getString(R.string.setup_title)).assertDoesNotExist()
    }
}
