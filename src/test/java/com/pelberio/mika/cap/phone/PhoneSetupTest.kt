/*
 * Tests phone setup in four ways. Pairing over wireless debugging is driven once through the setup
 * screen and once through the pairing notification's reply action, against a PhoneDevice that
 * checks the code. PhoneSetupFlow's pure view is checked against changed SetupInputs. The USB
 * script and helper attach are served by HandoffProvider. The pairing tests set adb system
 * properties and global settings first, then wait on PhoneServices state that changes in the
 * background. The handoff test switches the calling uid with ShadowBinder to check who may read
 * the script and attach.
 */
package com.pelberio.mika.cap.phone

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.Settings
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createComposeRule
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.shell.HandoffProvider
import com.pelberio.mika.cap.phone.shell.HelperHub
import com.pelberio.mika.core.shell.*
import com.pelberio.mika.settings.AccessibilityState
import com.pelberio.mika.settings.SystemStatusMonitor
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.PhoneSetupScreen
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowNsdManager
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowSystemProperties
import stubs.phone.PhoneDevice

@RunWith(RobolectricTestRunner::class)
class PhoneSetupTest {
    private companion object {
        /**
         * The mDNS service type under which the pairing port is looked up; the notification test
         * answers discovery for it by hand.
         */
        const val PAIRING_SERVICE = "_adb-tls-pairing._tcp"
    }

    @get:Rule val compose = createComposeRule()
    private val app = RuntimeEnvironment.getApplication()

    /** Wireless debugging on, the phone's TLS port where the stand-in listens, and the setup screen shown. */
    private fun showSetup(phone: PhoneDevice) {
        // The TLS port property points at where the PhoneDevice listens, and the three global
        // flags make developer options, adb and wireless adb all read as enabled.
        ShadowSystemProperties.override("service.adb.tls.port", phone.tlsPort.toString())
        for (name in listOf(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, Settings.Global.ADB_ENABLED, "adb_wifi_enabled")) {
            Settings.Global.putInt(app.contentResolver, name, 1)
        }
        val status = SystemStatus(35, BuiltinShellStatus.NotSetUp, AccessibilityState.On, true, false, false, false)
        compose.setContent {
            MikaTheme { CompositionLocalProvider(LocalContext provides app) { PhoneSetupScreen(status, false, {}, false, {}) } }
        }
    }

    /** Through the setup screen: a wrong code shows the failure, the right one pairs and starts the helper. */
    @Test
    fun wrongCodeFailsRightCodePairsConnectsAndStartsHelper() {
        PhoneDevice("482913").use { phone ->
            showSetup(phone)
            val ok = app.getString(android.R.string.ok)
            // The first text field takes the code and the second the pairing port; 111111 is not
            // the device's code, so pairing fails.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("111111")
            compose.onAllNodes(hasSetTextAction())[1].performTextInput(phone.pairingPort.toString())
            compose.onNodeWithText(ok).performClick()
            fun shows(id: Int) = compose.onAllNodesWithText(app.getString(id)).fetchSemanticsNodes().isNotEmpty()
            compose.waitUntil(10_000) { shows(R.string.pair_wrong_code) }
            val services = PhoneServices.of(app)
            // A failed pairing leaves no shell in the hub.
            assertNull(services.hub.shell.value)

            // The retry on the failure screen sends no port; the one typed before is used again.
            compose.onNode(hasSetTextAction()).performTextInput("482913")
            compose.onNodeWithText(ok).performClick()
            compose.waitUntil(10_000) { shows(R.string.pair_success_title) }
            // After the success title, the built-in shell reaches Running. Running id -u through
            // it answers 2000, the uid this file later treats as the adb shell. The setup prompt
            // then stops being needed.
            compose.waitUntil(5_000) { services.builtinShell.value == BuiltinShellStatus.Running }
            assertEquals("2000\n", services.hub.shell.value!!.exec("id -u"))
            compose.waitUntil(5_000) { !services.setupPrompt.needed.value }
        }
    }

    /** The pairing step posts the pairing notification; a code replied to it pairs, a wrong one leaves its failure. */
    @Test
    fun thePairingNotificationTakesTheCode() {
        PhoneDevice("482913").use { phone ->
            showSetup(phone)
            val manager = app.getSystemService(NotificationManager::class.java)!!
            // Only notifications on the pairing channel count, and text() is null unless exactly
            // one of them is posted.
            fun posted() = shadowOf(manager).allNotifications.filter { it.channelId == SystemStatusMonitor.PAIRING_CHANNEL }
            fun text() = posted().singleOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
            // The waiting notification is posted as soon as the screen is shown, before anything
            // is typed.
            compose.waitUntil(5_000) { text() == app.getString(R.string.pair_notify_waiting) }
            assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(SystemStatusMonitor.PAIRING_CHANNEL).importance)

            // The reply goes through the action's own intent; the phone answers the pairing port's mDNS lookup.
            val nsd = Shadow.extract<ShadowNsdManager>(app.getSystemService(NsdManager::class.java))
            fun reply(code: String) {
                // Each reply finds the single action on the single pairing notification, fills its
                // single RemoteInput with the code and sends the action's own PendingIntent, as a
                // notification reply would.
                val action = posted().single().actions.single()
                val results = Bundle().apply { putCharSequence(action.remoteInputs.single().resultKey, code) }
                action.actionIntent.send(app, 0, Intent().also { RemoteInput.addResultsToIntent(action.remoteInputs, it, results) })
                // Idling the main looper delivers the reply; the app then starts mDNS discovery,
                // and the test waits for that listener before answering it.
                shadowOf(Looper.getMainLooper()).idle()
                compose.waitUntil(5_000) { !nsd.getDiscoveryListeners(PAIRING_SERVICE).isNullOrEmpty() }
                val found = NsdServiceInfo().apply { serviceName = "adb-stand-in"; serviceType = PAIRING_SERVICE }
                // The service is reported found first and then resolved with the device's pairing
                // port, the order in which discovery and resolution callbacks arrive.
                nsd.getDiscoveryListeners(PAIRING_SERVICE)!!.forEach { it.onServiceFound(found) }
                nsd.getResolveListeners(found)!!.forEach { it.onServiceResolved(found.apply { port = phone.pairingPort }) }
            }
            reply("111111")
            // The wrong code changes the same notification's text to the failure instead of
            // removing the notification.
            compose.waitUntil(10_000) { text() == app.getString(R.string.pair_wrong_code) }
            reply("482913")
            val services = PhoneServices.of(app)
            compose.waitUntil(10_000) { services.builtinShell.value == BuiltinShellStatus.Running }
            // Once the shell runs, the pairing notification is withdrawn.
            compose.waitUntil(5_000) { posted().isEmpty() }
        }
    }

    @Test
    fun viewFollowsEachShellState() {
        // The base inputs, with accessibility skipped, the shell not set up and no stall. Each
        // case copies this base with one or two fields changed.
        val ready = SetupInputs(
            35, BuiltinShellStatus.NotSetUp, false, NotificationState(false, false, false), PairingDiscovery(true, true, true, true),
            repairing = false, accessibilitySkipped = true, confirmed = emptySet(), revisit = null, stalledMs = 0, usbAsked = false,
        )
        // Applies one copy to the base and runs the pure PhoneSetupFlow.view on the result.
        fun view(change: SetupInputs.() -> SetupInputs) = PhoneSetupFlow.view(ready.change())
        val pairing = view { this }
        // With accessibility skipped, that step is marked Skipped and pairing is the current step.
        assertEquals(SetupStep.PairingCode to StepMark.Skipped, pairing.current to pairing.steps[SetupStep.Accessibility.ordinal].mark)
        // With NotificationState all false, the view reports notifications off and offers no USB
        // fallback yet.
        assertEquals(PairingNotifyIssue.NotificationsOff to false, pairing.notifyIssue to pairing.usbFallback)
        // A stall of exactly STALL_MS already offers the USB fallback, so the threshold is
        // inclusive.
        assertTrue(view { copy(stalledMs = PhoneSetupFlow.STALL_MS) }.usbFallback)
        // A connect failure carrying a USB fix marks the pairing step Failed with that fix, and
        // also offers the USB fallback.
        val failed = view { copy(shell = BuiltinShellStatus.Failed(BuiltinShellFailure.ConnectFailed, BuiltinShellFix.RunUsbCommand)) }
        assertEquals(StepMark.Failed to BuiltinShellFix.RunUsbCommand, failed.steps[SetupStep.PairingCode.ordinal].let { it.mark to it.fix })
        assertTrue(failed.usbFallback)
        // A failed discovery turns the whole phase to Failed and carries its message through.
        val wrong = view { copy(discovery = discovery.copy(state = PairingState.Failed, message = "wrong")) }
        assertEquals(SetupPhase.Failed to "wrong", wrong.phase to wrong.failureMessage)
        val running = view { copy(shell = BuiltinShellStatus.Running, accessibilityOn = true) }
        // A running shell with accessibility on marks every step Done and the phase Success.
        assertTrue(running.phase == SetupPhase.Success && running.steps.all { it.mark == StepMark.Done })
    }

    @Test
    fun usbScriptIsServedOnlyToAdbShellAndHandsHelperToHub() {
        // Robolectric installs the app unsigned; give it a certificate so the script can carry its pin.
        val info = SigningInfo::class.java.getDeclaredConstructor().newInstance()
        // The signing info is built by reflection and given one signature through its shadow.
        Shadow.extract<ShadowSigningInfo>(info).setSignatures(arrayOf(Signature("0a0b0c")))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = info
        val services = PhoneServices.of(app)
        // prepareRepair is expected to return true once the package has a signature.
        assertTrue(runBlocking { services.shellManager.usbScript.prepareRepair() })
        val provider = Robolectric.setupContentProvider(HandoffProvider::class.java, "${app.packageName}.handoff")
        val uri = Uri.parse(HelperHandoff.usbScriptUri(app.packageName))
        // A fresh nonce from the hub; the attach extras carry it together with a Binder under the
        // hub's keys.
        val nonce = services.hub.scriptNonce(false)
        val extras = Bundle().apply { putBinder(HelperHub.KEY_BINDER, Binder()); putString(HelperHub.KEY_NONCE, nonce) }

        ShadowBinder.setCallingUid(10_123)
        // From a uid other than 2000, opening the script throws and attach returns null, even with
        // a valid nonce.
        assertThrows(SecurityException::class.java) { provider.openFile(uri, "r") }
        assertNull(provider.call("attach", null, extras))

        ShadowBinder.setCallingUid(2000)
        // Robolectric's pipe is a file the provider's thread writes into; read until the script is whole.
        val reader = ParcelFileDescriptor.AutoCloseInputStream(provider.openFile(uri, "r")).bufferedReader()
        val script = StringBuilder()
        // Each readText returns only what has been written so far, so the reader is drained
        // repeatedly into script until the helper's start line arrives.
        compose.waitUntil(5_000) { script.append(reader.readText()).contains("helper starting") }
        // The script must name the helper entry point and carry the nonce in single quotes.
        assertTrue(script.toString(), script.contains(HelperHandoff.HELPER_MAIN) && script.contains("'$nonce'"))
        // A stale nonce is refused even from uid 2000. Refusing it does not use up the real nonce,
        // which attaches on the next call.
        assertNull(provider.call("attach", null, Bundle(extras).apply { putString(HelperHub.KEY_NONCE, "stale") }))
        assertNotNull(provider.call("attach", null, extras))
        // A successful attach hands a shell to the hub.
        assertNotNull(services.hub.shell.value)
        // The nonce is single-use.
        assertNull(provider.call("attach", null, extras))
    }
}
