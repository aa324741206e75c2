package com.pelberio.mika.cap.phone

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.shell.HandoffProvider
import com.pelberio.mika.cap.phone.shell.HelperHub
import com.pelberio.mika.core.shell.BuiltinShellFailure
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.HelperHandoff
import com.pelberio.mika.core.shell.NotificationState
import com.pelberio.mika.core.shell.PairingDiscovery
import com.pelberio.mika.core.shell.PairingNotifyIssue
import com.pelberio.mika.core.shell.PairingState
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.shell.SetupInputs
import com.pelberio.mika.core.shell.SetupPhase
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.StepMark
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowSystemProperties
import stubs.phone.PhoneDevice

@RunWith(RobolectricTestRunner::class)
class PhoneSetupTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun wrongCodeFailsRightCodePairsConnectsAndStartsHelper() {
        PhoneDevice("482913").use { phone ->
            ShadowSystemProperties.override("service.adb.tls.port", phone.tlsPort.toString())
            val services = PhoneServices.of(app)
            val pairing = services.pairing
            pairing.submit("111111", phone.pairingPort)
            await("failure") { pairing.progress.value.state == PairingState.Failed }
            assertEquals(app.getString(R.string.pair_wrong_code), pairing.progress.value.message)
            assertNull(services.hub.shell.value)

            pairing.submit("482913", phone.pairingPort)
            await("helper") { services.builtinShell.value == BuiltinShellStatus.Running }
            assertEquals(PairingState.Connected, pairing.progress.value.state)
            assertEquals("2000\n", services.hub.shell.value!!.exec("id -u"))
            await("prompt cleared") { !services.setupPrompt.needed.value }
        }
    }

    @Test
    fun viewFollowsEachShellState() {
        val base = SetupInputs(
            35, BuiltinShellStatus.NotSetUp, false, NotificationState(true, true, false), PairingDiscovery(),
            repairing = false, accessibilitySkipped = false, confirmed = emptySet(), revisit = null, stalledMs = 0, usbAsked = false,
        )
        val fresh = PhoneSetupFlow.view(base)
        assertEquals(SetupPhase.Guide to SetupStep.DeveloperOptions, fresh.phase to fresh.current)
        // Settings on and accessibility skipped: the pairing step is next; notifications off are flagged.
        val ready = base.copy(
            discovery = PairingDiscovery(developerOptions = true, usbDebugging = true, wirelessDebugging = true, wifi = true),
            accessibilitySkipped = true, notifications = NotificationState(false, false, false),
        )
        val pairingView = PhoneSetupFlow.view(ready)
        assertEquals(SetupStep.PairingCode, pairingView.current)
        assertEquals(StepMark.Skipped, pairingView.steps[SetupStep.Accessibility.ordinal].mark)
        assertEquals(PairingNotifyIssue.NotificationsOff, pairingView.notifyIssue)
        assertFalse(pairingView.usbFallback)
        assertTrue(PhoneSetupFlow.view(ready.copy(stalledMs = PhoneSetupFlow.STALL_MS)).usbFallback)
        assertEquals(SetupPhase.Working, PhoneSetupFlow.view(ready.copy(shell = BuiltinShellStatus.Starting)).phase)
        val failed = PhoneSetupFlow.view(ready.copy(shell = BuiltinShellStatus.Failed(BuiltinShellFailure.ConnectFailed, BuiltinShellFix.RunUsbCommand)))
        assertEquals(StepMark.Failed to BuiltinShellFix.RunUsbCommand, failed.steps[SetupStep.PairingCode.ordinal].let { it.mark to it.fix })
        assertTrue(failed.usbFallback)
        val wrongCode = PhoneSetupFlow.view(ready.copy(discovery = ready.discovery.copy(state = PairingState.Failed, message = "wrong")))
        assertEquals(SetupPhase.Failed to "wrong", wrongCode.phase to wrongCode.failureMessage)
        val running = PhoneSetupFlow.view(ready.copy(shell = BuiltinShellStatus.Running, accessibilityOn = true))
        assertEquals(SetupPhase.Success, running.phase)
        assertTrue(running.steps.all { it.mark == StepMark.Done })
    }

    @Test
    fun usbScriptIsServedOnlyToAdbShellAndHandsHelperToHub() {
        // Robolectric installs the app unsigned; give it a certificate so the script can carry its pin.
        val info = SigningInfo::class.java.getDeclaredConstructor().newInstance()
        Shadow.extract<ShadowSigningInfo>(info).setSignatures(arrayOf(Signature("0a0b0c")))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = info
        val services = PhoneServices.of(app)
        assertTrue(runBlocking { services.shellManager.usbScript.prepareRepair() })
        val provider = Robolectric.setupContentProvider(HandoffProvider::class.java, "${app.packageName}.handoff")
        val uri = Uri.parse(HelperHandoff.usbScriptUri(app.packageName))

        ShadowBinder.setCallingUid(10_123)
        assertThrows(SecurityException::class.java) { provider.openFile(uri, "r") }
        assertNull(provider.call("attach", null, Bundle().apply { putBinder(HelperHub.KEY_BINDER, Binder()) }))

        ShadowBinder.setCallingUid(2000)
        // Robolectric's pipe is a file the provider's thread writes into; read until the script is whole.
        val reader = ParcelFileDescriptor.AutoCloseInputStream(provider.openFile(uri, "r")).bufferedReader()
        val script = StringBuilder()
        await("script") { script.append(reader.readText()).contains("helper starting") }
        val nonce = services.hub.writeTextSource(false)
        assertTrue(script.toString(), script.contains(HelperHandoff.HELPER_MAIN) && script.contains("'$nonce'"))
        val extras = Bundle().apply { putBinder(HelperHub.KEY_BINDER, Binder()); putString(HelperHub.KEY_NONCE, "stale") }
        assertNull(provider.call("attach", null, extras))
        extras.putString(HelperHub.KEY_NONCE, nonce)
        assertNotNull(provider.call("attach", null, extras))
        assertNotNull(services.hub.shell.value)
        // The nonce is single-use.
        assertNull(provider.call("attach", null, extras))
        assertTrue(HelperHandoff.usbProviderCommand(app.packageName).contains(uri.toString()))
    }
}
