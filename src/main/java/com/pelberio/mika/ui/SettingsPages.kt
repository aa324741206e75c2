/*
 * Builds the settings sub-pages and the proxy dialog out of a few shared rows: `SwitchRow` for
 * toggles, `PillRow` for a value shown as a pill, and `RadioRow` for one-of choices. Most pages
 * take current values and change callbacks from the caller and keep no state of their own. A few
 * read their own data instead: the app list is loaded on the IO dispatcher, sandbox and recovery
 * state are collected from flows, and run totals are computed once off the main thread. Pages
 * about phone readiness run `Prerequisites.check` over the given `SystemStatus` and show only the
 * problems that concern them.
 */
package com.pelberio.mika.ui

import android.content.Intent
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.RecoveryCapability
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.record.RunMetrics
import com.pelberio.mika.record.RunTotals
import com.pelberio.mika.settings.AccessibilityState
import com.pelberio.mika.settings.AppAccess
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.OperatingPace
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.settings.RecoverySettings
import com.pelberio.mika.settings.SpeedFlags
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.settings.notificationOverview
import com.pelberio.mika.task.ParallelCapability
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.NavRow
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.StatusPill
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The parallel-task setting: the chosen [value] and what this phone allows. */
data class ParallelSetting(val value: Int, val capability: ParallelCapability)

/** The vision model's grounding switch on the developer page. */
data class GroundingSetting(val modelName: String, val verified: Boolean)

/** A switch row. */
@Composable
private fun SwitchRow(title: String, subtitle: String?, on: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    /**
     * A tap on the row sends the opposite of `on`, and the switch sends its own new value. Both go
     * to `onChange`, so the caller must feed the new value back as `on` for the next tap to flip
     * it again.
     */
    ListRow(icon = null, title = title, subtitle = subtitle, modifier = Modifier.testTag(tag), onClick = { onChange(!on) }) {
        MikaSwitch(on, onChange)
    }
}

/** A row with a pill on the right, tapped to run [onClick] when given. */
@Composable
private fun PillRow(title: String, value: String, tone: PillTone, onClick: (() -> Unit)? = null) {
    // `onClick` is passed through unchanged, and stays null when the caller gives none.
    ListRow(icon = null, title = title, subtitle = null, onClick = onClick) { StatusPill(value, tone) }
}

private fun onOff(on: Boolean) = if (on) tr(R.string.stg_on) else tr(R.string.stg_off)

/** Phone operations: Android version, built-in shell and accessibility, with repair and unpair. */
@Composable
fun PhoneOpsScreen(
    status: SystemStatus,
    androidRelease: String,
    onProblem: (Problem) -> Unit,
    onRepair: () -> Unit,
    onUnpair: () -> Unit,
    onBack: () -> Unit,
) {
    // Only the phone problems belong here.
    val phoneProblems = setOf(Problem.PhoneUnsupported, Problem.PhoneNotSetUp, Problem.AccessibilityOff)
    // Only the first phone problem in the checker's order is kept, so the page shows at most one
    // banner. For example, with both `PhoneNotSetUp` and `AccessibilityOff` present, only the one
    // listed first appears.
    val problem = Prerequisites.check(status, true).problems.firstOrNull { it in phoneProblems }
    PageScaffold(title = tr(R.string.cap_phone), onBack = onBack) {
        GroupCard {
            PillRow(tr(R.string.stg_android_version), androidRelease, PillTone.Neutral)
            PillRow(
                tr(R.string.stg_builtin_shell),
                shellLabel(status.builtinShell),
                if (status.builtinShell == BuiltinShellStatus.Running) PillTone.Ok else PillTone.Warn,
            )
            PillRow(
                tr(R.string.stg_accessibility),
                a11yLabel(status.accessibility),
                if (status.accessibility == AccessibilityState.On) PillTone.Ok else PillTone.Warn,
            )
        }
        // The button hands the same problem back through `onProblem`, so the caller decides how to
        // fix it.
        problem?.let { p ->
            val copy = StatusCopy.banner(p)
            FooterNote(copy.detail, Modifier.padding(top = 8.dp))
            MikaButton(copy.link, { onProblem(p) }, Modifier.padding(top = 8.dp).testTag("phoneops-fix"))
        }
        // Repair and unpair are offered only on SDK 31 or later, and only once the shell has been
        // set up (running, starting or failed).
        if (status.sdkInt >= 31 && status.builtinShell != BuiltinShellStatus.NotSetUp) {
            GroupLabel(tr(R.string.stg_phone_helper))
            GroupCard {
                NavRow(icon = Icons.Filled.HealthAndSafety, title = tr(R.string.stg_repair), onClick = onRepair)
                NavRow(icon = Icons.Filled.HealthAndSafety, title = tr(R.string.stg_unpair), onClick = onUnpair)
            }
        }
    }
}

/**
 * Exhaustive over the shell states. A `Failed` state is matched by type and shows only the generic
 * failed label, not its contents.
 */
private fun shellLabel(s: BuiltinShellStatus): String = when (s) {
    BuiltinShellStatus.Running -> tr(R.string.stg_shell_running)
    BuiltinShellStatus.Starting -> tr(R.string.stg_shell_starting)
    BuiltinShellStatus.NotSetUp -> tr(R.string.stg_shell_not_set_up)
    is BuiltinShellStatus.Failed -> tr(R.string.stg_shell_failed)
}

/**
 * The stuck state gets its own label, and both it and Off get the warning tone above.
 */
private fun a11yLabel(a: AccessibilityState): String = when (a) {
    AccessibilityState.On -> tr(R.string.stg_on)
    AccessibilityState.Off -> tr(R.string.stg_off)
    AccessibilityState.Stuck -> tr(R.string.stg_a11y_stuck)
}

/** Notifications: the permission and each channel, each row opening its system page. */
@Composable
fun NotificationsScreen(status: SystemStatus, onFix: (Fix) -> Unit, onBack: () -> Unit) {
    // The channel states come from `notificationOverview`, while the permission row reads `status`
    // directly.
    val o = notificationOverview(status)
    // On shows as OK and off as a warning, for every row on this page.
    fun tone(on: Boolean) = if (on) PillTone.Ok else PillTone.Warn
    PageScaffold(title = tr(R.string.set_notifications), onBack = onBack) {
        GroupCard {
            // The trailing lambda is the `PillRow` tap, which asks the caller to open the matching
            // system page.
            PillRow(tr(R.string.stg_notif_allowed), onOff(status.notificationsAllowed), tone(status.notificationsAllowed)) {
                onFix(Fix.AllowNotifications)
            }
            PillRow(tr(R.string.stg_notif_attention), onOff(o.attentionOn), tone(o.attentionOn)) { onFix(Fix.OpenAttentionChannel) }
            PillRow(tr(R.string.stg_notif_result), onOff(o.resultOn), tone(o.resultOn)) { onFix(Fix.OpenResultChannel) }
            PillRow(tr(R.string.stg_notif_pairing), onOff(o.pairingOn), tone(o.pairingOn)) { onFix(Fix.OpenPairingChannel) }
        }
        FooterNote(tr(R.string.stg_notif_footer), Modifier.padding(top = 8.dp))
    }
}

/**
 * During work: screen, sound, pace, self-configuration, step limit, autonomous mode and, when
 * parallel tasks are on, how many run at once.
 */
@Composable
fun DuringWorkScreen(
    keepScreenOn: Boolean,
    onKeepScreenOn: (Boolean) -> Unit,
    muteTarget: Boolean,
    onMuteTarget: (Boolean) -> Unit,
    parallel: ParallelSetting?,
    onParallelMax: (Int) -> Unit,
    onBack: () -> Unit,
    autonomous: Boolean,
    onAutonomous: (Boolean) -> Unit,
    pace: OperatingPace,
    onPace: (OperatingPace) -> Unit,
    selfConfig: Boolean,
    onSelfConfig: (Boolean) -> Unit,
    stepLimit: Int,
    onStepLimit: (Int) -> Unit,
) {
    // Holds no state: every switch and choice shows the value passed in and reports changes
    // through its callback.
    PageScaffold(title = tr(R.string.work_title), onBack = onBack) {
        GroupCard {
            SwitchRow(tr(R.string.stg_keep_screen_on), tr(R.string.stg_keep_screen_on_sub), keepScreenOn, "work-screen-on", onKeepScreenOn)
            SwitchRow(tr(R.string.stg_mute_target), tr(R.string.stg_mute_target_sub), muteTarget, "work-mute", onMuteTarget)
            SwitchRow(tr(R.string.stg_autonomous), tr(R.string.stg_autonomous_sub), autonomous, "work-autonomous", onAutonomous)
            SwitchRow(tr(R.string.stg_self_config), tr(R.string.stg_self_config_sub), selfConfig, "work-self-config", onSelfConfig)
        }
        GroupLabel(tr(R.string.stg_pace))
        GroupCard {
            // One radio row per pace, in the enum's declaration order; only the row equal to
            // `pace` is selected.
            for (p in OperatingPace.entries) {
                RadioRow(label = paceLabel(p), selected = p == pace, onClick = { onPace(p) }, modifier = Modifier.testTag("work-pace-${p.name}"))
            }
        }
        GroupLabel(tr(R.string.stg_step_limit))
        GroupCard {
            // A `stepLimit` that is not in `STEP_LIMITS` leaves every row unselected.
            for (n in FeatureFlags.STEP_LIMITS) {
                RadioRow(label = tr(R.string.stg_steps, n), selected = n == stepLimit, onClick = { onStepLimit(n) }, modifier = Modifier.testTag("work-steps-$n"))
            }
        }
        // The whole parallel section is hidden when the caller passes null.
        parallel?.let { setting ->
            GroupLabel(tr(R.string.stg_parallel))
            GroupCard {
                // With no reason set, all three counts can be picked whatever `max` says. With a
                // reason, only counts up to `max` can be picked; for example, a low-RAM phone with
                // max 1 allows only 1. The first row draws no divider.
                for (n in 1..MAX_PARALLEL) {
                    // When the phone limits parallel runs, counts above its limit cannot be picked.
                    RadioRow(
                        label = tr(R.string.stg_parallel_n, n),
                        selected = n == setting.value,
                        onClick = { onParallelMax(n) },
                        divider = n > 1,
                        enabled = setting.capability.reason == null || n <= setting.capability.max,
                        modifier = Modifier.testTag("work-parallel-$n"),
                    )
                }
            }
            // The footer explains the reason only when there is one.
            setting.capability.reason?.let { FooterNote(parallelReason(it), Modifier.padding(top = 8.dp)) }
        }
    }
}

/** The most tasks the during-work page offers to run at once. */
private const val MAX_PARALLEL = 3

/**
 * Exhaustive, so a new pace fails to compile until it gets a label here.
 */
private fun paceLabel(p: OperatingPace): String = when (p) {
    OperatingPace.Careful -> tr(R.string.stg_pace_careful)
    OperatingPace.Normal -> tr(R.string.stg_pace_normal)
    OperatingPace.Fast -> tr(R.string.stg_pace_fast)
}

/**
 * Any reason other than the two named constants reads as a display failure.
 */
private fun parallelReason(reason: String): String = when (reason) {
    ParallelCapability.OLD_ANDROID -> tr(R.string.stg_parallel_old_android)
    ParallelCapability.LOW_RAM -> tr(R.string.stg_parallel_low_ram)
    else -> tr(R.string.stg_parallel_display_failed)
}

/** The task capsule's mode. */
@Composable
fun CapsuleScreen(mode: CapsuleMode, onMode: (CapsuleMode) -> Unit, onBack: () -> Unit) {
    PageScaffold(title = tr(R.string.capsule_title), onBack = onBack) {
        GroupCard {
            // A fixed order (while working, always, off) rather than the enum's own order; the
            // while-working mode uses the default-mode label.
            for (m in listOf(CapsuleMode.WhileWorking, CapsuleMode.Always, CapsuleMode.Off)) {
                val label = when (m) {
                    CapsuleMode.Off -> tr(R.string.suppress_mode_off)
                    CapsuleMode.Always -> tr(R.string.suppress_mode_always)
                    CapsuleMode.WhileWorking -> tr(R.string.suppress_mode_default)
                }
                RadioRow(label = label, selected = mode == m, onClick = { onMode(m) }, modifier = Modifier.testTag("capsule-${m.name}"))
            }
        }
        FooterNote(tr(R.string.stg_capsule_footer), Modifier.padding(top = 8.dp))
    }
}

/** The app's language; the choice is applied by [onSet] and shown here at once. */
@Composable
fun LanguageScreen(language: AppLanguage, onSet: (AppLanguage) -> Unit, onBack: () -> Unit) {
    // Remembered without a key, so the selection moves at once on tap and a later change to
    // `language` from the caller does not reset it.
    var chosen by remember { mutableStateOf(language) }
    PageScaffold(title = tr(R.string.lang_title), onBack = onBack) {
        GroupCard {
            for (l in AppLanguage.entries) {
                RadioRow(label = languageName(l), selected = l == chosen, onClick = { chosen = l; onSet(l) }, modifier = Modifier.testTag("lang-${l.name}"))
            }
        }
    }
}

private fun languageName(l: AppLanguage): String = when (l) {
    AppLanguage.System -> tr(R.string.lang_system)
    AppLanguage.Zh -> tr(R.string.lang_zh)
    AppLanguage.Hant -> tr(R.string.lang_hant)
    AppLanguage.En -> tr(R.string.lang_en)
    AppLanguage.Ja -> tr(R.string.lang_ja)
    AppLanguage.Ko -> tr(R.string.lang_ko)
    AppLanguage.Es -> tr(R.string.lang_es)
    AppLanguage.Ru -> tr(R.string.lang_ru)
}

/** App control: which installed apps the agent may open and operate. */
@Composable
fun AppAccessScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Read once at first composition, and read again after each toggle below.
    var blocked by remember { mutableStateOf(AppAccess.blocked(ctx)) }
    // The list is empty until the query on the IO dispatcher finishes, and then is set once.
    val apps by produceState(emptyList<Pair<String, String>>()) {
        value = withContext(Dispatchers.IO) {
            val pm = ctx.packageManager
            // Takes every launcher activity, drops this app's own package, and keeps one row per
            // package (the first label found), sorted by label ignoring case. For example, a
            // package with two launcher icons appears once.
            pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
                .filter { it.first != ctx.packageName }
                .distinctBy { it.first }
                .sortedBy { it.second.lowercase() }
        }
    }
    PageScaffold(title = tr(R.string.app_control_title), onBack = onBack) {
        FooterNote(tr(R.string.stg_app_access_hint), Modifier.padding(bottom = 8.dp))
        GroupCard {
            for ((pkg, label) in apps) {
                // The switch is on when the package is allowed, meaning it is not in `blocked`.
                // Turning it off stores the package as blocked, then the set is read back so the
                // switch reflects what was saved.
                SwitchRow(label, pkg, pkg !in blocked, "app-$pkg") { allowed ->
                    AppAccess.setBlocked(ctx, pkg, !allowed)
                    blocked = AppAccess.blocked(ctx)
                }
            }
        }
    }
}

/** The sandbox folder: its state, and preparing or resetting it. */
@Composable
fun SandboxScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Fetched once for this page; its status flow drives the pill and the button.
    val sandbox = remember { SandboxState.get(ctx) }
    val status by sandbox.status.collectAsState()
    val scope = rememberCoroutineScope()
    PageScaffold(title = tr(R.string.sandbox_title), onBack = onBack) {
        GroupCard {
            // A broken sandbox shows its own reason text as the pill label.
            val (label, tone) = when (val s = status) {
                is SandboxStatus.Ready -> tr(R.string.sandbox_ready) to PillTone.Ok
                is SandboxStatus.Installing -> tr(R.string.sandbox_preparing) to PillTone.Neutral
                is SandboxStatus.Broken -> s.reason to PillTone.Warn
                SandboxStatus.Unsupported -> tr(R.string.pill_unsupported) to PillTone.Off
                SandboxStatus.NotPrepared -> tr(R.string.sandbox_not_prepared) to PillTone.Neutral
            }
            PillRow(tr(R.string.sandbox_title), label, tone)
        }
        FooterNote(tr(R.string.stg_sandbox_hint), Modifier.padding(top = 8.dp))
        // No button appears when the sandbox is unsupported. Otherwise it resets a ready sandbox
        // and prepares any other, and it is disabled while installing. The work runs on the IO
        // dispatcher in this page's scope, which is cancelled when the page leaves composition.
        if (status != SandboxStatus.Unsupported) {
            val ready = status is SandboxStatus.Ready
            MikaButton(
                if (ready) tr(R.string.stg_sandbox_reset) else tr(R.string.stg_sandbox_prepare),
                { scope.launch(Dispatchers.IO) { if (ready) sandbox.reset() else sandbox.prepare() } },
                Modifier.padding(top = 8.dp).testTag("sandbox-action"),
                kind = if (ready) ButtonKind.Tonal else ButtonKind.Primary,
                enabled = status != SandboxStatus.Installing,
            )
        }
    }
}

/** Recovery: what the built-in shell may restore on its own, last outcomes, and the self-check. */
@Composable
fun RecoveryScreen(onBack: () -> Unit, onOpenSelfCheck: () -> Unit) {
    val ctx = LocalContext.current
    // Built once for the page; the consent and the two last-outcome flows all come from this one
    // instance.
    val settings = remember { RecoverySettings(RecoverySettings.prefs(ctx)) }
    val consent by settings.consent.collectAsState()
    val lastRestore by settings.lastRestore.collectAsState()
    val lastLoss by settings.lastA11yLoss.collectAsState()
    PageScaffold(title = tr(R.string.recovery_title), onBack = onBack) {
        GroupCard {
            // One switch per recovery capability, checked by `consent.isApplied`. A toggle saves a
            // new consent built from the current one, and the switch moves only when the consent
            // flow emits again.
            for (c in RecoveryCapability.entries) {
                val (title, sub) = when (c) {
                    RecoveryCapability.Accessibility -> tr(R.string.stg_rec_a11y) to tr(R.string.stg_rec_a11y_sub)
                    RecoveryCapability.BatteryWhitelist -> tr(R.string.stg_rec_battery) to tr(R.string.stg_rec_battery_sub)
                    RecoveryCapability.RestoreAfterReboot -> tr(R.string.stg_rec_reboot) to tr(R.string.stg_rec_reboot_sub)
                    RecoveryCapability.AutoWirelessDebugging -> tr(R.string.stg_rec_wireless) to tr(R.string.stg_rec_wireless_sub)
                }
                SwitchRow(title, sub, consent.isApplied(c), "recovery-${c.name}") { on ->
                    settings.save(consent.with(c, on))
                }
            }
        }
        GroupCard(Modifier.padding(top = 12.dp)) {
            // Outcomes show as their raw enum names, or the none label when nothing has been
            // recorded yet.
            PillRow(tr(R.string.stg_rec_last_restore), lastRestore?.name ?: tr(R.string.stg_none), PillTone.Neutral)
            PillRow(tr(R.string.stg_rec_last_loss), lastLoss?.loss?.name ?: tr(R.string.stg_none), PillTone.Neutral)
        }
        GroupCard(Modifier.padding(top = 12.dp)) {
            NavRow(icon = Icons.Filled.HealthAndSafety, title = tr(R.string.stg_self_check), onClick = onOpenSelfCheck)
        }
    }
}

/** Self-check: each prerequisite with its state. */
@Composable
fun SelfCheckScreen(status: SystemStatus, onBack: () -> Unit) {
    // Only the Android check uses the prerequisite result; the other five rows read `status`
    // fields directly.
    val problems = Prerequisites.check(status, true).problems
    PageScaffold(title = tr(R.string.stg_self_check), onBack = onBack) {
        GroupCard {
            // Local helpers: `pass` is true when the checker did not report the problem, and
            // `check` draws a pass or needs-attention pill.
            fun pass(p: Problem) = p !in problems
            @Composable
            fun check(title: String, ok: Boolean) =
                PillRow(title, if (ok) tr(R.string.stg_pass) else tr(R.string.pill_needs_attention), if (ok) PillTone.Ok else PillTone.Warn)
            check(tr(R.string.stg_check_android), pass(Problem.PhoneUnsupported))
            check(tr(R.string.stg_builtin_shell), status.builtinShell == BuiltinShellStatus.Running)
            check(tr(R.string.stg_accessibility), status.accessibility == AccessibilityState.On)
            check(tr(R.string.stg_notif_allowed), status.notificationsAllowed)
            // The two channel rows pass when the channel has not been lowered.
            check(tr(R.string.stg_notif_attention), !status.attentionLowered)
            check(tr(R.string.stg_notif_result), !status.resultLowered)
        }
    }
}

/** Developer options: speed switches, the vision model's grounding, run statistics. */
@Composable
fun DeveloperOptionsScreen(
    speed: SpeedFlags,
    onSpeed: (SpeedFlags) -> Unit,
    onBack: () -> Unit,
    grounding: GroundingSetting?,
    onGroundingVerified: (Boolean) -> Unit,
    onOpenRunStats: () -> Unit,
) {
    // Keyed on `grounding`, so a new setting from the caller resets the local value, and a null
    // setting reads as false. The local copy lets the switch move at once on tap.
    var verified by remember(grounding) { mutableStateOf(grounding?.verified == true) }
    PageScaffold(title = tr(R.string.developer_title), onBack = onBack) {
        GroupCard {
            // Copies `speed` with only `parallelTasks` changed, leaving every other speed flag as
            // it was.
            SwitchRow(tr(R.string.stg_parallel_tasks), tr(R.string.stg_parallel_tasks_sub), speed.parallelTasks, "dev-parallel") {
                onSpeed(speed.copy(parallelTasks = it))
            }
            // The grounding row appears only when a vision model setting is given, with the model
            // name as its subtitle.
            grounding?.let { g ->
                SwitchRow(tr(R.string.stg_grounding), g.modelName, verified, "dev-grounding") {
                    verified = it
                    onGroundingVerified(it)
                }
            }
        }
        GroupCard(Modifier.padding(top = 12.dp)) {
            NavRow(icon = Icons.Filled.Assessment, title = tr(R.string.stg_run_stats), onClick = onOpenRunStats)
        }
    }
}

/** Run statistics over the stored runs. */
@Composable
fun RunStatsScreen(metrics: RunMetrics, onBack: () -> Unit) {
    // The totals are computed once on the IO dispatcher when the page opens and stay null until
    // then.
    val totals by produceState<RunTotals?>(null) { value = withContext(Dispatchers.IO) { metrics.totals() } }
    PageScaffold(title = tr(R.string.stg_run_stats), onBack = onBack) {
        // The page body stays empty until the totals arrive.
        val t = totals ?: return@PageScaffold
        GroupCard {
            PillRow(tr(R.string.stg_stat_runs), "${t.runs}", PillTone.Neutral)
            PillRow(tr(R.string.stg_stat_done), "${t.done}", PillTone.Ok)
            PillRow(tr(R.string.stg_stat_failed), "${t.failed}", PillTone.Warn)
            PillRow(tr(R.string.stg_stat_cancelled), "${t.cancelled}", PillTone.Neutral)
            PillRow(tr(R.string.stg_stat_model_calls), "${t.modelCalls}", PillTone.Neutral)
            // Tool calls show as total / failed, and tokens on the next row as input / output.
            PillRow(tr(R.string.stg_stat_tool_calls), "${t.toolCalls} / ${t.failedToolCalls}", PillTone.Neutral)
            PillRow(tr(R.string.stg_stat_tokens), "${t.inputTokens} / ${t.outputTokens}", PillTone.Neutral)
            // The average is truncated to whole seconds, for example 2_900 ms shows as 2 s.
            PillRow(tr(R.string.stg_stat_average), "${t.averageMs / 1000} s", PillTone.Neutral)
        }
    }
}

/** Edits the network proxy; Save is offered only for an empty value (direct) or a valid address. */
@Composable
fun NetProxyDialog(initial: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // `initial` only seeds the field the first time; a later change to it is ignored while the
    // dialog stays in composition.
    var text by remember { mutableStateOf(initial) }
    // Checked again on every recomposition, so each keystroke updates the error state and the Save
    // button; the text counts as valid when `parse` does not throw.
    val valid = runCatching { NetProxy.parse(text) }.isSuccess
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr(R.string.proxy_title)) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                singleLine = true,
                isError = !valid,
                placeholder = { Text("http://host:port") },
                supportingText = { Text(if (valid) tr(R.string.stg_proxy_hint) else tr(R.string.stg_proxy_invalid)) },
                modifier = Modifier.testTag("proxy-field"),
            )
        },
        confirmButton = {
            TextButton(onClick = { onSave(text.trim()) }, enabled = valid, modifier = Modifier.testTag("proxy-save")) {
                // Save hands the trimmed text to `onSave`; the dialog does not close itself, which
                // is left to the caller.
                Text(tr(R.string.stg_save))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr(R.string.cancel)) } },
    )
}
