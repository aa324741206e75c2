/*
 * Drives the settings pages under Robolectric and checks the Prerequisites rules behind their
 * status card. The status helper builds a SystemStatus with ready defaults, so each case sets only
 * the fields it tests. The open helper hosts SettingsScreen inside a real ComponentActivity, so
 * back presses reach its page stack, and it records in fixes every Fix the screen asks for. The
 * page test ends by reading the values back from FeatureFlags, AppLanguage, NetProxyStore and
 * RecoverySettings, and the After hook clears the saved proxy so it does not carry into the next
 * test.
 */
package com.pelberio.mika.settings

import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.ActivityHost
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.RecoveryCapability
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.settings.Problem.AccessibilityOff
import com.pelberio.mika.settings.Problem.AttentionLowered
import com.pelberio.mika.settings.Problem.FocusMayLeak
import com.pelberio.mika.settings.Problem.NoModel
import com.pelberio.mika.settings.Problem.NotificationsOff
import com.pelberio.mika.settings.Problem.PhoneNotSetUp
import com.pelberio.mika.settings.Problem.PhoneUnsupported
import com.pelberio.mika.settings.Problem.ResultLowered
import com.pelberio.mika.ui.Fix
import com.pelberio.mika.ui.SettingsScreen
import com.pelberio.mika.ui.intents
import com.pelberio.mika.ui.theme.MikaTheme
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The settings pages as the user works them, and the status rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createComposeRule()
    private val app = RuntimeEnvironment.getApplication() as MikaApp
    /**
     * Every Fix handed out by the screen, in order; the generic fix callback and the add-model
     * callback both append here, so assertions see the order the clicks caused.
     */
    private val fixes = mutableListOf<Fix>()

    /**
     * Defaults are API 34, shell running, accessibility on, notifications allowed and nothing
     * lowered; lowered fills both the fifth and sixth constructor arguments, and the seventh is
     * fixed at false.
     */
    private fun status(
        sdk: Int = 34,
        shell: BuiltinShellStatus = BuiltinShellStatus.Running,
        a11y: AccessibilityState = AccessibilityState.On,
        notifications: Boolean = true,
        lowered: Boolean = false,
    ) = SystemStatus(sdk, shell, a11y, notifications, lowered, lowered, false)

    /** Settings in an activity, so system back walks its pages. */
    private fun open(status: SystemStatus): ComponentActivity {
        // setup() takes the activity through create, start and resume before its content is set.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // The first and last callbacks both append to fixes, the last always as Fix.AddModel;
            // the middle callback does nothing.
            MikaTheme { SettingsScreen(app.providers, status, "14", { fixes += it }, {}, { fixes += Fix.AddModel }) }
        }
        // The rule hosts the already-built activity, so node finders and waitForIdle work on its
        // content.
        compose.setContent { ActivityHost(activity) }
        return activity
    }

    private fun text(id: Int) = compose.onNodeWithText(app.getString(id))
    /**
     * The unmerged tree is searched so that tags on children folded into a merged clickable node
     * can still be found.
     */
    private fun tag(tag: String) = compose.onNodeWithTag(tag, useUnmergedTree = true)

    @Test fun checkListsProblemsInOrder() {
        // On the default API 34, with the second check argument false, NoModel leads the list, and
        // it is the only blocker of the three problems.
        val none = status(shell = BuiltinShellStatus.NotSetUp, a11y = AccessibilityState.Off, notifications = false)
        assertEquals(listOf(NoModel, PhoneNotSetUp, NotificationsOff), Prerequisites.check(none, false).problems)
        assertEquals(setOf(NoModel), Prerequisites.check(none, false).blockers)
        // Phone checks stop at the first that fails; before Android 12 there is no phone operation.
        assertEquals(listOf(PhoneUnsupported), Prerequisites.check(status(sdk = 30, shell = BuiltinShellStatus.NotSetUp), true).problems)
        // On API 32, with accessibility stuck and both lowered flags set, four problems come back
        // in this fixed order, and NoModel is absent because true is passed.
        assertEquals(
            listOf(AccessibilityOff, AttentionLowered, ResultLowered, FocusMayLeak),
            Prerequisites.check(status(sdk = 32, a11y = AccessibilityState.Stuck, lowered = true), true).problems,
        )
        assertEquals(emptyList<Problem>(), Prerequisites.check(status(), true).problems)
    }

    /** The card shows the first problem and fixes it at once; a phone problem explains itself first. */
    @Test fun statusCardAndPhonePageRouteFixes() {
        // The fresh app has no model, so the card leads with the model problem even though
        // accessibility is also off.
        open(status(a11y = AccessibilityState.Off))
        text(R.string.stg_problem_no_model).assertExists()
        text(R.string.stg_fix).performClick()
        assertEquals(listOf(Fix.AddModel), fixes)
        text(R.string.cap_phone).performClick()
        // The phone page's fix button first shows the accessibility explanation, and only its
        // open-settings button records Fix.OpenAccessibility.
        tag("phoneops-fix").performClick()
        text(R.string.stg_problem_a11y).assertExists()
        text(R.string.stg_open_settings).performClick()
        compose.waitForIdle()
        assertEquals(listOf(Fix.AddModel, Fix.OpenAccessibility), fixes)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, Fix.OpenAccessibility.intents(app).first().action)
    }

    /** Each page saves its setting where the next start reads it; back walks the pages up to Home. */
    @Test fun pagesSaveSettingsAndBackWalksUp() {
        val activity = open(status())
        // Each back goes through the activity's dispatcher, then waits for the page change to
        // compose.
        fun back() { activity.onBackPressed(); compose.waitForIdle() }
        text(R.string.work_title).performClick()
        // The read-back below expects keep-screen-on to be off after this single click.
        tag("work-screen-on").performClick()
        tag("work-steps-100").performClick()
        back()
        text(R.string.capsule_title).performClick()
        tag("capsule-Always").performClick()
        back()
        text(R.string.lang_title).performClick()
        tag("lang-En").performClick()
        back()
        text(R.string.settings_advanced).performClick()
        // One MockWebServer acts as the HTTP proxy and the other as the target site; use closes
        // both when the block exits.
        MockWebServer().use { proxy -> MockWebServer().use { site ->
            repeat(2) { site.enqueue(MockResponse.Builder().body("direct").build()) }
            proxy.enqueue(MockResponse.Builder().body("via proxy").build())
            proxy.start(); site.start()
            // The client is taken before the proxy is saved, and the same client makes the second
            // request, so the assertion shows that clients built earlier are affected too.
            val client = NetProxy.shared.client()
            fun get() = client.newCall(Request.Builder().url(site.url("/x")).build()).execute().use { it.body.string() }
            // A direct request first leaves an open connection to the site.
            assertEquals("direct", get())
            text(R.string.proxy_title).performClick()
            tag("proxy-field").performTextReplacement("${proxy.hostName}:${proxy.port}")
            tag("proxy-save").performClick()
            // Saving happens asynchronously, so this waits up to 5 s for the shared value to
            // become non-empty.
            compose.waitUntil(5_000) { NetProxy.shared.value.isNotEmpty() }
            // Every client built on NetProxy.shared now goes through the proxy, that one too.
            assertEquals("via proxy", get())
            // The proxy saw the site's absolute URL, which means it received the request meant for
            // the site.
            assertEquals(site.url("/x"), proxy.takeRequest().url)
        } }
        text(R.string.recovery_title).performClick()
        tag("recovery-RestoreAfterReboot").performClick()
        text(R.string.stg_self_check).performClick()
        // From the self-check, the first back returns to the recovery page with its choice still
        // shown, the second back returns to the advanced page, and the third returns to the top
        // page with the status card.
        back()
        tag("recovery-RestoreAfterReboot").assertExists()
        back()
        tag("recovery-RestoreAfterReboot").assertDoesNotExist()
        text(R.string.proxy_title).assertExists()
        back()
        tag("settings-status").assertExists()

        // What a restart reads back.
        val flags = FeatureFlags.get(app)
        assertFalse(flags.keepScreenOn())
        assertEquals(100, flags.taskStepLimit())
        assertEquals(CapsuleMode.Always, flags.capsuleMode())
        assertEquals(AppLanguage.En, AppLanguage.current(app))
        assertEquals(NetProxy.shared.value, NetProxyStore.get(app).proxyValue())
        assertTrue(RecoverySettings(RecoverySettings.prefs(app)).consent.value.isApplied(RecoveryCapability.RestoreAfterReboot))
    }

    @After fun direct() = NetProxyStore.get(app).set("")
}
