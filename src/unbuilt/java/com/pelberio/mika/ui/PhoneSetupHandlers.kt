package com.pelberio.mika.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.phone.setup.PairingCoordinator
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.settings.SystemStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Readers and writers for the phone setup screen's remembered state, plus click handlers
// that route setup steps and shell fixes.
//
// Suspend functions called here and declared elsewhere in the file:
// suspend fun copyUsbCommand(services: PhoneServices, context: Context, command: String)
// suspend fun runServicesTask(services: PhoneServices)

private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStepSet(state: MutableState<Set<SetupStep>>): Set<SetupStep> = state.value

private fun readCurrentStep(state: MutableState<SetupStep>): SetupStep = state.value

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagC(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagD(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagD(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagE(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagE(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLongValue(state: MutableLongState): Long = state.longValue

private fun readFlagF(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagF(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onCopyUsbCommand(
    scope: CoroutineScope,
    services: PhoneServices,
    context: Context,
    command: String,
) {
    // The click returns at once. The copy runs in the caller's scope and stops if that scope is
    // cancelled.
    scope.launch { copyUsbCommand(services, context, command) }
}

// Opens the settings screen that completes the tapped setup step.
private fun onSetupStepClick(onFix: (Fix) -> Unit, coordinator: PairingCoordinator, step: SetupStep) {
    when (step) {
        // Developer options are unlocked from the About phone screen, so this step opens that
        // screen rather than developer options.
        SetupStep.DeveloperOptions -> onFix(Fix.OpenAboutPhone)
        SetupStep.UsbDebugging -> onFix(Fix.OpenUsbDebugging)
        SetupStep.Accessibility -> onFix(Fix.OpenAccessibility)
        SetupStep.WirelessDebugging -> onFix(Fix.OpenDeveloperOptions)
        SetupStep.PairingCode -> {
            // Pairing begins before the wireless debugging screen opens. RePair below keeps the
            // same order.
            coordinator.begin()
            onFix(Fix.OpenWirelessDebugging)
        }
        // Connect has no settings screen, so tapping it does nothing.
        SetupStep.Connect -> Unit
    }
}

// Maps a built-in shell fix to the matching screen action.
private fun onShellFixClick(
    onFix: (Fix) -> Unit,
    coordinator: PairingCoordinator,
    runUsbCommand: () -> Unit,
    fix: BuiltinShellFix,
) {
    when (fix) {
        BuiltinShellFix.Retry -> onFix(Fix.RetryPhoneHelper)
        BuiltinShellFix.RePair -> {
            coordinator.begin()
            onFix(Fix.OpenWirelessDebugging)
        }
        BuiltinShellFix.OpenWifi -> onFix(Fix.OpenWifi)
        BuiltinShellFix.OpenWirelessDebugging -> onFix(Fix.OpenWirelessDebugging)
        // This fix runs the caller's USB command callback instead of going through onFix.
        BuiltinShellFix.RunUsbCommand -> runUsbCommand()
    }
}

// Opens the attention channel settings when its importance was lowered, else the result channel.
private fun onChannelClick(onFix: (Fix) -> Unit, status: SystemStatus) {
    onFix(if (status.attentionLowered) Fix.OpenAttentionChannel else Fix.OpenResultChannel)
}

private fun onServicesAction(scope: CoroutineScope, state: MutableState<Boolean>, services: PhoneServices) {
    // The flag is set before the task launches, so it is already true on the next read. It is
    // never cleared here.
    writeFlagE(state, true)
    scope.launch { runServicesTask(services) }
}
