/*
 * Renders the phone setup flow. PhoneSetupScreen gathers system status, pairing discovery, the
 * repair flag and saved UI choices into setupInputs, and asks PhoneSetupFlow for a SetupView and a
 * stall point. It then runs effects that start or repair pairing, ask for notifications, refresh
 * the USB script and clear the setup prompt. PhoneSetupContent picks one of four bodies by the
 * view's phase: waiting, success, failed or the step checklist. Callbacks passed down route user
 * actions back to pairing, onFix or local state, which feeds the next view. reconnectLogic is a
 * separate pure helper.
 */
package com.pelberio.mika.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.pelberio.mika.R
import com.pelberio.mika.about.Diagnostics
import com.pelberio.mika.about.DiagnosticsCollector
import com.pelberio.mika.about.setupInputs
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.PairingNotifyIssue
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.shell.SetupPhase
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupView
import com.pelberio.mika.settings.SystemStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Saves a set of steps as a comma-separated list of their names; unknown names are dropped on restore. */
private val StepSetSaver: Saver<Set<SetupStep>, String> = Saver(
    save = { set -> set.joinToString(",") { it.name } },
    restore = { s ->
        s.split(',').mapNotNull { name -> SetupStep.entries.firstOrNull { it.name == name } }.toSet()
    },
)

/**
 * Owns all state of the setup flow. The view is recomputed on every recomposition, so any change
 * in status, discovery or a local flag moves the flow at once. A true repair flag starts a single
 * repair. onClose runs after onBack has either cancelled the repair or ended pairing.
 */
@Composable
fun PhoneSetupScreen(
    status: SystemStatus,
    repair: Boolean,
    onFix: (Fix) -> Unit,
    debugMode: Boolean = false,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Looked up once while the screen stays composed, so every callback below talks to the same
    // services and pairing object.
    val phone = remember { PhoneServices.of(context) }
    val pairing = phone.pairing
    val discovery by phone.shellControl.pairingDiscovery.collectAsState()
    val scanning by phone.shellManager.scanningPorts.collectAsState()
    // Saveable, so a rotation or restore with repair still true does not start a second repair;
    // the repair starts straight from composition rather than from an effect.
    var repairStarted by rememberSaveable { mutableStateOf(false) }
    if (repair && !repairStarted) {
        repairStarted = true
        pairing.startRepair()
    }
    val repairing by pairing.repairing.collectAsState()
    // Saved through StepSetSaver as a list of names, so a set of two steps becomes "First,Second"
    // and comes back as the same set.
    var confirmed by rememberSaveable(stateSaver = StepSetSaver) { mutableStateOf(emptySet<SetupStep>()) }
    var revisit by rememberSaveable { mutableStateOf<SetupStep?>(null) }
    var askedNotifications by rememberSaveable { mutableStateOf(false) }
    var accessibilitySkipped by rememberSaveable { mutableStateOf(false) }
    var showDiagnostics by rememberSaveable { mutableStateOf(false) }
    var usbAsked by rememberSaveable { mutableStateOf(false) }
    // Plain remember, unlike the flags above, so the stall time restarts from zero after
    // recreation; the effect below also zeroes it whenever stallPoint changes.
    var stalledMs by remember { mutableLongStateOf(0L) }

    // The same inputs are used for the view, for revisit detection and for the diagnostics report,
    // so all three see one snapshot per recomposition.
    val inputs = setupInputs(
        status, discovery, repairing, accessibilitySkipped, confirmed, revisit, stalledMs, usbAsked
    )
    val view = PhoneSetupFlow.view(inputs)
    val stallPoint = PhoneSetupFlow.stallPoint(view)

    // Counts how long the flow has been stuck on the same step, ticking each second up to 45 s.
    LaunchedEffect(stallPoint) {
        stalledMs = 0L
        if (stallPoint == null) return@LaunchedEffect
        val start = SystemClock.elapsedRealtime()
        // Time is read from elapsedRealtime rather than counted in ticks, so a late tick still
        // reports real time; a tick delayed to 1.6 s moves 3000 straight to 4600. The loop ends as
        // soon as the value reaches STALL_MS, and a new stallPoint cancels it early.
        while (stalledMs < PhoneSetupFlow.STALL_MS) {
            delay(1000L)
            stalledMs = SystemClock.elapsedRealtime() - start
        }
    }
    // Latches: once the view asks for the USB fallback, usbAsked stays true across recreation
    // until onReset clears it, and it feeds back into setupInputs.
    LaunchedEffect(view.usbFallback) {
        if (view.usbFallback) usbAsked = true
    }

    // A revisited step is closed once it has been seen off and then detected again.
    val revisitDetected = revisit?.let { PhoneSetupFlow.detected(it, inputs) }
    // Keyed by revisit, so choosing another step starts its seen-off flag at false again.
    var revisitSawOff by rememberSaveable(revisit) { mutableStateOf(false) }
    // Reopening a step that is already detected does nothing at first. Only a false reading
    // followed by a true one clears revisit, so the step must actually go off and come back.
    LaunchedEffect(revisit, revisitDetected) {
        if (revisitDetected == false) {
            revisitSawOff = true
        } else if (revisitDetected == true && revisitSawOff) {
            revisit = null
        }
    }
    // Leaving the guide for Working or Success drops any revisited step.
    LaunchedEffect(view.phase) {
        if (view.phase == SetupPhase.Working || view.phase == SetupPhase.Success) revisit = null
    }
    // Entering the pairing-code step begins pairing.
    LaunchedEffect(view.current) {
        if (view.current == SetupStep.PairingCode) pairing.begin()
    }
    // begin() also runs again each time the activity stops while the current step is still the
    // pairing code.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        if (view.current == SetupStep.PairingCode) pairing.begin()
    }
    // Reaching the pairing-code step marks accessibility as skipped; the flag is saved and fed
    // into setupInputs, so later views keep treating that step as skipped.
    LaunchedEffect(view.current) {
        if (view.current == SetupStep.PairingCode) accessibilitySkipped = true
    }
    val notificationsOff = view.notifyIssue == PairingNotifyIssue.NotificationsOff
    // Requests notifications automatically only once per saved screen state. A later return to
    // NotificationsOff is left to the checklist button.
    LaunchedEffect(notificationsOff) {
        if (notificationsOff && !askedNotifications) {
            askedNotifications = true
            onFix(Fix.AllowNotifications)
        }
    }
    // Success clears the pending setup prompt held by PhoneServices.
    LaunchedEffect(view.phase) {
        if (view.phase == SetupPhase.Success) phone.setupPrompt.clear()
    }
    // Refreshes the USB script once when the screen enters composition.
    LaunchedEffect(Unit) {
        phone.shellManager.usbScript.refresh()
    }

    // Read once on first composition; later refreshes run but this string is not read again.
    val usbCommand = remember { phone.shellManager.usbScript.command() }
    val scope = rememberCoroutineScope()
    // Puts the command on the clipboard under the label "adb" when a ClipboardManager is
    // available, then refreshes the script in the screen's scope.
    val onCopyUsbCommand: () -> Unit = {
        context.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("adb", usbCommand))
        scope.launch { phone.shellManager.usbScript.refresh() }
    }
    // In Working or Success the repair is cancelled; in Guide or Failed pairing is ended. onClose
    // runs in every case. The same lambda serves system back, the cancel buttons and the success
    // OK button.
    val onBack = {
        if (view.phase != SetupPhase.Guide && view.phase != SetupPhase.Failed) {
            pairing.cancelRepair()
        } else {
            pairing.end()
        }
        onClose()
    }
    BackHandler(onBack = onBack)

    // True only when notifications are allowed but an attention or result channel is lowered. It
    // is passed on as notificationsLowered, and the checklist disables the allow-notifications
    // button while it is true.
    val notificationsLowered = status.notificationsAllowed &&
        (status.attentionLowered || status.resultLowered)

    // onBuiltinFix ignores which fix it got: it ends pairing, opens app info and copies the USB
    // command. onStepDone adds the step to confirmed and clears revisit. onCheckStatus opens app
    // info when notifications are allowed, otherwise it asks for them.
    PhoneSetupContent(
        view = view,
        onStepSelected = { step ->
            openSetupStep(step, onFix, pairing)
        },
        onBuiltinFix = { _ ->
            pairing.end()
            onFix(Fix.OpenAppInfo)
            onCopyUsbCommand()
        },
        onAllowNotifications = { onFix(Fix.AllowNotifications) },
        onStepDone = { step ->
            confirmed = confirmed + step
            revisit = null
        },
        onSubmitCode = { code, port -> pairing.submit(code, port) },
        onBack = onBack,
        notificationsLowered = notificationsLowered,
        onCheckStatus = {
            onFix(if (status.notificationsAllowed) Fix.OpenAppInfo else Fix.AllowNotifications)
        },
        onOpenAppInfo = { onFix(Fix.OpenAppInfo) },
        onSkipAccessibility = {
            accessibilitySkipped = true
            revisit = null
        },
        onStepChanged = { step -> revisit = step },
        debugMode = debugMode,
        onOpenPairingChannel = { onFix(Fix.OpenPairingChannel) },
        onShowDiagnostics = { showDiagnostics = true },
        showStatusLine = scanning,
        onPairingAction = { action ->
            phone.pairing.scope.launch {
                // 0 begins pairing and any other value starts a repair; either runs in
                // pairing.scope rather than the screen's coroutine scope.
                if (action == 0) phone.pairing.begin() else phone.pairing.startRepair()
            }
        },
        usbCommand = usbCommand,
        onReset = {
            usbAsked = false
            scope.launch { phone.shellManager.usbScript.refresh() }
        },
        onCopyUsbCommand = onCopyUsbCommand,
    )
    // The report is passed as a lambda, so it is collected only when DiagnosticsSheet calls it,
    // from this composition's status and inputs; dismissing the sheet clears the flag.
    if (showDiagnostics) {
        DiagnosticsSheet(
            { Diagnostics.render(DiagnosticsCollector.collect(context, status, inputs)) },
            { showDiagnostics = false },
        )
    }
}

/** The setup screen body: a title bar with cancel, then the waiting, success, failed or checklist view for the phase. */
@Composable
fun PhoneSetupContent(
    view: SetupView,
    onStepSelected: (SetupStep) -> Unit,
    onBuiltinFix: (BuiltinShellFix) -> Unit,
    onAllowNotifications: () -> Unit,
    onStepDone: (SetupStep) -> Unit,
    onSubmitCode: (code: String, port: Int?) -> Unit,
    onBack: () -> Unit,
    notificationsLowered: Boolean,
    onCheckStatus: () -> Unit,
    onOpenAppInfo: () -> Unit,
    onSkipAccessibility: () -> Unit,
    onStepChanged: (SetupStep) -> Unit,
    debugMode: Boolean,
    onOpenPairingChannel: () -> Unit,
    onShowDiagnostics: () -> Unit,
    showStatusLine: Boolean,
    onPairingAction: (Int) -> Unit,
    usbCommand: String,
    onReset: () -> Unit,
    onCopyUsbCommand: () -> Unit
) {
    // Side and top spacing come from dimension resources, so they follow resource qualifiers.
    val detail = detailPadding()
    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().padding(detail)
    ) {
        // The title is centred across the full width, and the Row's weighted spacer pushes cancel
        // to the start of the same line.
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.setup_title), style = MaterialTheme.typography.titleLarge)
            Row {
                TextButton(onClick = onBack) { Text(stringResource(android.R.string.cancel)) }
                Spacer(Modifier.weight(1f))
            }
        }
        // Failed falls back to the generic failure text when the view carries no message.
        when (view.phase) {
            SetupPhase.Working -> PairingWaiting(usbCommand, onShowDiagnostics)
            SetupPhase.Success -> PairSuccess(onBack)
            SetupPhase.Failed -> PairFailed(
                message = view.failureMessage ?: stringResource(R.string.setup_failed),
                usbCommand = usbCommand,
                debugMode = debugMode,
                onRetry = onSubmitCode,
                onReset = onReset,
                onOpenPairingChannel = onOpenPairingChannel,
                onBack = onBack
            )
            SetupPhase.Guide -> Checklist(
                view = view,
                notificationsLowered = notificationsLowered,
                debugMode = debugMode,
                onBuiltinFix = onBuiltinFix,
                onAllowNotifications = onAllowNotifications,
                onStepDone = onStepDone,
                onStepChanged = onStepChanged,
                onStepSelected = onStepSelected,
                onCheckStatus = onCheckStatus,
                onOpenAppInfo = onOpenAppInfo,
                onSkipAccessibility = onSkipAccessibility,
                onShowDiagnostics = onShowDiagnostics,
                showStatusLine = showStatusLine,
                onPairingAction = onPairingAction,
                usbCommand = usbCommand,
                onReset = onReset,
                onCopyUsbCommand = onCopyUsbCommand,
                onSubmitCode = onSubmitCode,
            )
        }
    }
}

@Composable
private fun detailPadding(): PaddingValues =
    PaddingValues(horizontal = dimensionResource(R.dimen.onboarding_side), vertical = dimensionResource(R.dimen.onboarding_top))

/**
 * Two weighted spacers keep the USB command block vertically centred, and the hint row sits at the
 * bottom.
 */
@Composable
private fun PairingWaiting(usbCommand: String, onShowDiagnostics: () -> Unit) {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.weight(1f))
        // Larger spacing and fonts than the other two UsbCommandCopy calls in this screen, since
        // the command is the main content while pairing runs.
        UsbCommandCopy(
            command = usbCommand,
            spaced = 48.dp,
            marginTop = 18.dp,
            marginBottom = 0.dp,
            messageFontSize = 27.sp,
            commandFontSize = 18.sp,
        )
        Spacer(Modifier.weight(1f))
        // The hint is centred; the diagnostics button sits at the end of the same row.
        Box(Modifier.fillMaxWidth()) {
            Text(
                stringResource(R.string.pair_connecting_hint),
                Modifier.align(Alignment.Center),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Small and muted: a secondary way into the diagnostics sheet.
            OutlinedButton(
                onClick = onShowDiagnostics,
                modifier = Modifier.align(Alignment.CenterEnd),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
            ) {
                Text(
                    stringResource(R.string.diag_button),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                )
            }
        }
    }
}

/** The outcome of a tap on the reconnect banner's primary button. */
enum class ReconnectTap { Retry, EnableWifi }

/**
 * Decide what the reconnect banner's primary action does: retry when [autoRearm] is on or the failure is
 * [recoverable]; otherwise enable wireless debugging first when it is off ([wirelessOn]), else retry.
 */
fun reconnectLogic(recoverable: Boolean, wirelessOn: Boolean, autoRearm: Boolean): ReconnectTap = when {
    // Order matters: autoRearm and recoverable both win before wireless state is checked. With all
    // three false the result is EnableWifi; the same inputs with autoRearm true give Retry.
    // EnableWifi is returned only when all three are false.
    autoRearm -> ReconnectTap.Retry
    recoverable -> ReconnectTap.Retry
    !wirelessOn -> ReconnectTap.EnableWifi
    else -> ReconnectTap.Retry
}

/**
 * The weighted spacers centre the title and icon; the icon reuses the title string as its content
 * description.
 */
@Composable
private fun PairSuccess(onDone: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(horizontal = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.weight(1f))
        Text(stringResource(R.string.pair_success_title), style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(20.dp))
        Icon(
            Icons.Filled.CheckCircle,
            stringResource(R.string.pair_success_title),
            modifier = Modifier.size(72.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.weight(1f))
        // Bottom button so the success screen isn't a dead end.
        Button(onClick = onDone) { Text(stringResource(android.R.string.ok)) }
    }
}

/** An outlined button for secondary actions. */
@Composable
private fun OutlineFill(label: String, onClick: () -> Unit) {
    // Wraps a single label string, so callers pass only text and action.
    OutlinedButton(onClick = onClick) { Text(label) }
}

/**
 * Top to bottom: failure title and message, the pairing-channel button, its reply line, a new-code
 * field with OK, the USB command, then reset and cancel.
 */
@Composable
private fun PairFailed(
    message: String,
    usbCommand: String,
    debugMode: Boolean,
    onRetry: (String, Int) -> Unit,
    onReset: () -> Unit,
    onOpenPairingChannel: () -> Unit,
    onBack: () -> Unit
) {
    // The pairing channel is the primary action; a field for a new code is the fallback, followed by the
    // USB command, reset and cancel.
    val scroll = rememberScrollState()
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.weight(1f))
        Text(stringResource(R.string.setup_failed), style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        Text(message, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        // Plain remember, so a typed code and the reply line are lost on recreation.
        var code by remember { mutableStateOf("") }
        var reply by remember { mutableStateOf<PairingAckOutcome?>(null) }
        // Kept clear of the keyboard.
        Button(onClick = { onOpenPairingChannel(); reply = PairingAckOutcome.Delivered }, modifier = Modifier.imePadding()) {
            Text(stringResource(R.string.setup_failed_allow))
        }
        Spacer(Modifier.weight(1f))
        // Shows nothing until the first tap on the channel button.
        reply?.let { outcome ->
            Text(
                stringResource(outcome.resId),
                Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            stringResource(R.string.setup_failed_type_new_code),
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
        )
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            singleLine = true,
            label = { Text(stringResource(R.string.pair_code_hint)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // Enabled only for a non-blank code. The port argument is 5555 in debug mode and 0
        // otherwise.
        Button(
            onClick = { onRetry(code, if (debugMode) 5555 else 0) },
            enabled = code.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(android.R.string.ok)) }
        // The USB command is offered here too.
        Spacer(Modifier.height(8.dp))
        // Smaller fonts than in the waiting view, with default spacing.
        UsbCommandCopy(usbCommand, messageFontSize = 16.sp, commandFontSize = 12.sp)
        Text(
            stringResource(R.string.setup_stash, usbCommand),
            Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(8.dp))
        OutlineFill(stringResource(R.string.setup_failed_reset), onReset)
        Spacer(Modifier.height(4.dp))
        OutlinedButton(onClick = onBack, modifier = Modifier.padding(bottom = 8.dp)) { Text(stringResource(android.R.string.cancel)) }
    }
}

/**
 * One SetupStepRow per step in the view's order, each given the same callbacks and the same
 * pairing drawer content.
 */
@Composable
private fun Checklist(
    view: SetupView,
    notificationsLowered: Boolean,
    debugMode: Boolean,
    onBuiltinFix: (BuiltinShellFix) -> Unit,
    onAllowNotifications: () -> Unit,
    onStepDone: (SetupStep) -> Unit,
    onStepChanged: (SetupStep) -> Unit,
    onStepSelected: (SetupStep) -> Unit,
    onCheckStatus: () -> Unit,
    onOpenAppInfo: () -> Unit,
    onSkipAccessibility: () -> Unit,
    onShowDiagnostics: () -> Unit,
    showStatusLine: Boolean,
    onPairingAction: (Int) -> Unit,
    usbCommand: String,
    onReset: () -> Unit,
    onCopyUsbCommand: () -> Unit,
    onSubmitCode: (code: String, port: Int?) -> Unit,
) {
    // The imePadding on the scrolling column keeps the rows above the keyboard while a field in
    // the drawer has focus.
    val scroll = rememberScrollState()
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).imePadding(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A status line above the list when there is one to show, else the intro text.
        Text(
            stringResource(if (showStatusLine) R.string.setup_mika_status else R.string.setup_you),
            Modifier.padding(top = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        // pairingChannelReady is computed the same way for every row: notifications allowed plus
        // heads-up or alarm display.
        view.steps.forEach { item ->
            // The pairing step needs a usable notification channel: allowed, and shown heads-up or as an alarm.
            SetupStepRow(
                item = item,
                debugMode = debugMode,
                onAction = onStepSelected,
                onBuiltinFix = onBuiltinFix,
                pairingChannelReady = view.notifications.allowed &&
                    (view.notifications.heads || view.notifications.ringAlarm),
                onStepDone = onStepDone,
                onStepChanged = onStepChanged,
                onCheckStatus = onCheckStatus,
                onOpenAppInfo = onOpenAppInfo,
                onSkipAccessibility = onSkipAccessibility,
                pairing = { PairingDrawer(onShowDiagnostics, onPairingAction, usbCommand, onReset, onCopyUsbCommand, onSubmitCode) }
            )
            Spacer(Modifier.height(6.dp))
        }
        Spacer(Modifier.height(8.dp))
        // Disabled while notifications are allowed but a channel is lowered, since allowing them
        // again would not help in that case.
        OutlinedButton(
            onClick = onAllowNotifications,
            enabled = !notificationsLowered,
            modifier = Modifier.fillMaxWidth().height(44.dp)
        ) { Text(stringResource(R.string.setup_allow_notifications)) }
        Spacer(Modifier.height(12.dp).imePadding())
    }
}

/** Pair-code drawer shown in the pairing step's row. */
@Composable
private fun PairingDrawer(onShowDiagnostics: () -> Unit, onPairingAction: (Int) -> Unit, usbCommand: String, onReset: () -> Unit, onCopyUsbCommand: () -> Unit, onSubmitCode: (String, Int?) -> Unit) {
    val context = LocalContext.current
    // Code and port are plain remember, so each time the drawer leaves composition the fields
    // start empty.
    var code by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth()) {
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            label = { Text(stringResource(R.string.pair_code_hint)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = port,
            onValueChange = { port = it.filter(Char::isDigit) },
            label = { Text(stringResource(R.string.pair_port_hint)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        // The code is sent exactly as typed, without trimming; a null port is passed through
        // unchanged.
        Button(onClick = { onSubmitCode(code, port.toIntOrNull()) }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(android.R.string.ok)) }
        AlarmSkipHint(Modifier.padding(top = 8.dp))
        // Offered only while the low-level pairing is reported as blocked.
        val lowLevelBlocked by SystemStatus.observe(context).lowLevelBlocked.collectAsState(initial = false)
        if (lowLevelBlocked) {
            Spacer(Modifier.height(4.dp))
            // Passes 1, which PhoneSetupScreen turns into startRepair().
            OutlinedButton(onClick = { onPairingAction(1) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.setup_repair_pairing))
            }
        }

        // The USB command, a row to paste it back, and reset.
        Spacer(Modifier.height(12.dp))
        HorizontalDivider()
        Spacer(Modifier.height(12.dp))
        UsbCommandCopy(usbCommand)
        // The paste row gets the same copy action as the built-in fix, which also refreshes the
        // USB script.
        ShellSetupPasteRow(onCopyUsbCommand)
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.setup_stash, usbCommand),
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // Reset clears usbAsked and refreshes the USB script, the same action the failed view
        // offers.
        OutlineFill(stringResource(R.string.setup_failed_reset), onReset)
        Spacer(Modifier.height(16.dp))
        // Further checks, each behind its own disclosure.
        HorizontalDivider()
        Spacer(Modifier.height(12.dp))
        // Shown expanded, with no-op fixes, so these disclosures only show their text here.
        DeepLookDisclosure(
            stringResource(R.string.about_wifi_clock_title),
            stringResource(R.string.about_ntp_disclaimer),
            collapsedBuiltIn = false,
            onBuiltinFix = {},
        )
        Spacer(Modifier.height(4.dp))
        StrongLookDisclosure(
            stringResource(R.string.about_get_ntp_title),
            stringResource(R.string.about_setup_ntp_disclaimer),
            collapsedBuiltIn = false,
            onBuiltinFix = {},
        )
        Spacer(Modifier.height(4.dp))
        // Unlike the two above, this one also receives the body's resource id and turns
        // requestReminder off.
        StrongLookDisclosure(
            title = stringResource(R.string.about_get_root_title),
            body = stringResource(R.string.about_setup_root_disclaimer),
            bodyResId = R.string.about_setup_root_disclaimer,
            collapsedBuiltIn = false,
            onBuiltinFix = {},
            requestReminder = false,
        )
        // Starts the in-app shell setup stage.
        ShellSetupStageButton(onShowDiagnostics)
    }
}
