/*
 * Renders the settings area as one screen that swaps between a home page and many sub-pages,
 * keeping the current page in saved state and drawing the matching page in a single `when`.
 * `SettingsScreen` gathers the data itself: it collects provider and sandbox flows as Compose
 * state, and it copies each feature flag into a local state variable once. Each flag setter passed
 * down first writes the flag and then updates the local copy, so the UI follows without reading
 * the flags again. Problems shown on the pages are either fixed at once or explained in a dialog.
 * The network-proxy dialog and the problem dialog are drawn after the page, so they sit above it.
 * `SettingsContent` and `AdvancedSettingsContent` are stateless: they only turn the values passed
 * in into rows and pills.
 */
package com.pelberio.mika.ui

import android.app.ActivityManager
import androidx.activity.compose.BackHandler
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BubbleChart
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.DoNotDisturbOn
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.cap.web.WebProxy
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.record.DetailedTraces
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.AccessibilityState
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.settings.NetProxyStore
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.task.ParallelCapability
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.NavRow
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.StateCard
import com.pelberio.mika.ui.components.StatusPill
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 一级"设置":首页分组入口 + 各子页;返回逐层回退。 */
@Composable
fun SettingsScreen(
    store: ProviderStore,
    status: SystemStatus,
    androidRelease: String,
    onFix: (Fix) -> Unit,
    onBack: () -> Unit,
    onOpenModels: () -> Unit,
    onOpenMemory: (() -> Unit)? = null,
    autonomous: Boolean = false,
    onAutonomous: (Boolean) -> Unit = {},
    updateVersion: String? = null,
    onOpenAbout: () -> Unit = {},
    mcpServersStore: McpServerStore? = null,
) {
    // Collected as Compose state, so any new value from the store recomposes the screen;
    // `modelName`, the vision config and the home page's main-model name all read these three
    // values.
    val configs by store.configs.collectAsState()
    val roles by store.roles.collectAsState()
    val providers by store.providers.collectAsState()
    // 视觉角色所选配置:开发者选项里的定位设置用它。
    val visionConfig: ProviderConfig? = remember(configs, roles) {
        // Keyed on `configs` and `roles`, so the vision config is looked up again only when either
        // one changes; a null result leaves the Developer page without a grounding setting.
        store.configFor(ModelRole.Vision)
    }

    // 模型显示名:找到且非空白用 displayName,否则退回模型 id。
    fun modelName(providerId: String, model: String): String =
        providers.firstOrNull { it.id == providerId }?.models
            ?.firstOrNull { it.id == model }?.displayName
            ?.takeIf { it.isNotBlank() } ?: model

    // 状态/修复点击分发(添加模型→模型页,其余交 onFix)。
    fun fix(f: Fix) {
        // Every problem path goes through here (`onProblem`, the problem dialog's fix button and
        // the notifications page), so `Fix.AddModel` always opens the models page; the phone-ops
        // repair and unpair callbacks call `onFix` directly instead.
        if (f == Fix.AddModel) onOpenModels() else onFix(f)
    }

    // Saved, so the open sub-page is restored after a configuration change; it starts at `Home`.
    var page by rememberSaveable { mutableStateOf(SettingsPage.Home) }
    // A non-null value makes the problem dialog at the end of this function appear; this state is
    // only remembered, not saved, so the dialog is not restored after the activity is recreated.
    var dialogProblem by remember { mutableStateOf<Problem?>(null) }
    // 能直接修的问题直接修,否则弹说明框。
    val onProblem: (Problem) -> Unit = { p ->
        val direct = StatusCopy.directFix(p)
        if (direct != null) {
            // For example, if `directFix` maps the problem to `Fix.AddModel`, the models page
            // opens and no dialog is shown.
            fix(direct)
        } else {
            // Used only when `directFix` returns null; the dialog then offers a fix button only if
            // the explanation carries a fix.
            dialogProblem = p
        }
    }

    val ctx = LocalContext.current
    // The flags object and each value below are read only on the first composition; after that a
    // value changes only through the setter lambdas further down, which write the flag and then
    // this local state.
    val flags = remember { FeatureFlags.get(ctx) }
    // Int-specialised state, so the parallel maximum is stored without boxing.
    var parallelMax by remember { mutableIntStateOf(flags.parallelMax()) }
    var keepScreenOn by remember { mutableStateOf(flags.keepScreenOn()) }
    var muteTarget by remember { mutableStateOf(flags.muteTarget()) }
    var operatingPace by remember { mutableStateOf(flags.operatingPace()) }
    var selfConfig by remember { mutableStateOf(flags.selfConfig()) }
    var taskStepLimit by remember { mutableStateOf(flags.taskStepLimit()) }
    var capsuleMode by remember { mutableStateOf(flags.capsuleMode()) }
    // Read once; the language setter passed to `LanguageScreen` calls `AppLanguage.set` but does
    // not reassign this value.
    val language = remember { AppLanguage.current(ctx) }
    // Casts the application context to `MikaApp`, which throws if the app class is different; the
    // limit's `reason` feeds the capability check below.
    val parallelLimit by (ctx.applicationContext as MikaApp).taskState.parallelLimit.collectAsState()
    // Bundle of speed flags; its `parallelTasks` switch decides whether a parallel setting exists
    // at all.
    var speed by remember { mutableStateOf(flags.speedFlags()) }
    val scope = rememberCoroutineScope()
    // 沙盒状态,高级页连接卡显示。
    val sandboxState = remember { SandboxState.get(ctx) }
    // Sandbox status is collected as state and passed to the Advanced page's connection card.
    val sandboxStatus by sandboxState.status.collectAsState()
    // 网络代理:当前值、浏览器代理模式、编辑框开关。
    val netProxyStore = remember { NetProxyStore.get(ctx) }
    // Null means the proxy value has not been loaded yet; while it is null the Advanced page gets
    // no proxy row and no note.
    var proxyValue by remember { mutableStateOf<String?>(null) }
    var proxyBrowsing by remember { mutableStateOf<WebProxy.Mode?>(null) }
    var netProxyDialogOpen by remember { mutableStateOf(false) }
    // Runs on first composition and again each time `proxyValue` changes; the null check stops a
    // just-saved value from being overwritten by a fresh read, and if the store returns null the
    // key does not change, so nothing runs again.
    LaunchedEffect(proxyValue) {
        if (proxyValue == null) {
            // The store is read on the IO dispatcher so the UI thread never blocks on it.
            proxyValue = withContext(Dispatchers.IO) { netProxyStore.proxyValue() }
        }
        // The browser proxy mode is read again on every run, so saving a new proxy in the dialog
        // also refreshes the subtitle shown under the proxy row.
        proxyBrowsing = withContext(Dispatchers.IO) { WebProxy.currentMode() }
    }
    // Taken from the application object once and kept for the computer-access page.
    val mcp = remember { (ctx.applicationContext as MikaApp).mcp }
    // 并行任务开关打开时才给出并行档设置。
    val parallelSetting = if (!speed.parallelTasks) null
    else {
        // Rebuilt on each composition from the current maximum. Detection gets the SDK level, the
        // low-RAM flag (a null `ActivityManager` counts as false because of `== true`), the
        // requested maximum, and whether the last limit failed because of the second display.
        ParallelSetting(
            parallelMax,
            ParallelCapability.detect(
                status.sdkInt,
                ctx.getSystemService(ActivityManager::class.java)?.isLowRamDevice == true,
                parallelMax,
                parallelLimit.reason == ParallelCapability.SECOND_DISPLAY_FAILED,
            ),
        )
    }
    // This single build check gates both the Developer row on the Advanced page and the Developer
    // and RunStats pages.
    val showDeveloperOptions = DetailedTraces.supportedBuild
    // 返回逐层回退:运行统计→开发者选项,自检→恢复,高级下的子页→高级,其余→首页。
    val backTo: () -> Unit = {
        page = when (page) {
            SettingsPage.RunStats -> SettingsPage.Developer
            SettingsPage.SelfCheck -> SettingsPage.Recovery
            SettingsPage.Sandbox, SettingsPage.Recovery, SettingsPage.ComputerAccess, SettingsPage.McpServers, SettingsPage.Developer -> SettingsPage.Advanced
            else -> SettingsPage.Home
        }
    }
    // The handler is registered only away from Home, so on Home the system back press reaches
    // handlers outside this screen; the scaffold's own back arrow calls `onBack` there.
    if (page != SettingsPage.Home) {
        BackHandler { backTo() }
    }
    // 非支持构建不显示开发者相关页。
    val uiPage = if (!showDeveloperOptions && page in setOf(SettingsPage.Developer, SettingsPage.RunStats)) SettingsPage.Home else page
    // Branches on `uiPage`, not `page`, so a saved developer page on a build without developer
    // options falls back to Home, while `page` still holds the saved value.
    when (uiPage) {
        SettingsPage.RunStats -> {
            // Remembered inside this branch, so a new `RunStore` is created each time the RunStats
            // page enters composition and dropped when it leaves.
            val runMetricsStore = remember { RunStore(ctx).metrics }
            RunStatsScreen(runMetricsStore, backTo)
        }
        SettingsPage.SelfCheck -> SelfCheckScreen(status, backTo)
        SettingsPage.Sandbox -> SandboxScreen(backTo)
        // The trailing lambda opens the self-check page; `backTo` then returns from SelfCheck to
        // Recovery.
        SettingsPage.Recovery -> RecoveryScreen(backTo) { page = SettingsPage.SelfCheck }
        SettingsPage.ComputerAccess -> McpScreen(mcp, backTo)
        // Draws nothing when no store was given; in that case the Advanced row count is null too,
        // so that page has no entry row.
        SettingsPage.McpServers -> mcpServersStore?.let {
            McpServersScreen(it, backTo)
        }
        // Speed changes are written to the flags before the local state is set. Grounding
        // verification runs in the screen's coroutine scope, so it is cancelled if the screen
        // leaves composition.
        SettingsPage.Developer -> DeveloperOptionsScreen(
            speed,
            { updated -> flags.setSpeed(updated); speed = updated },
            backTo,
            visionConfig?.let {
                // The grounding setting shows the vision model's display name together with its
                // stored `groundingVerified` capability.
                GroundingSetting(modelName(it.providerId, it.model), it.capabilities.groundingVerified)
            },
            { verified -> scope.launch { store.setGroundingVerified(verified) } },
            { page = SettingsPage.RunStats },
        )
        SettingsPage.Home -> {
            // The main role's config id is looked up in `configs` and then shown by name; it is
            // null when no main role is set or no config has that id, and `SettingsContent` then
            // flags the models row and its prerequisite check.
            val mainModel = roles.main
                ?.let { main -> configs.firstOrNull { it.id == main } }
                ?.let { modelName(it.providerId, it.model) }
            // The home page receives only values and navigation lambdas; each `onOpen…` just sets
            // `page`, so returning is handled by `backTo`.
            SettingsContent(
                status = status,
                androidRelease = androidRelease,
                mainModel = mainModel,
                onBack = onBack,
                onProblem = onProblem,
                onOpenModels = onOpenModels,
                onOpenPhoneOps = { page = SettingsPage.PhoneOps },
                onOpenAppAccess = { page = SettingsPage.AppAccess },
                onOpenDuringWork = { page = SettingsPage.DuringWork },
                capsuleMode = capsuleMode,
                onOpenCapsule = { page = SettingsPage.Capsule },
                onOpenNotifications = { page = SettingsPage.Notifications },
                language = language,
                onOpenLanguage = { page = SettingsPage.Language },
                onOpenMemory = onOpenMemory,
                onOpenAdvanced = { page = SettingsPage.Advanced },
                versionName = "3.3.0",
                updateVersion = updateVersion,
                onOpenAbout = onOpenAbout,
            )
        }
        // 二级「高级」分页。
        SettingsPage.Advanced -> AdvancedSettingsContent(
            onBack = backTo,
            proxy = proxyValue,
            proxyNote = proxyValue?.let { NetProxyCopy.subtitle(it, proxyBrowsing) },
            onOpenProxy = { netProxyDialogOpen = true },
            sandbox = sandboxStatus,
            onOpenSandbox = { page = SettingsPage.Sandbox },
            showRecovery = status.sdkInt >= 31,
            onOpenRecovery = { page = SettingsPage.Recovery },
            mcpServersCount = mcpServersStore?.servers?.value?.size,
            onOpenMcpServers = { page = SettingsPage.McpServers },
            showDeveloper = showDeveloperOptions,
            onOpenDeveloper = { page = SettingsPage.Developer },
        )
        // App access, like the home sub-pages below, returns straight to Home through `backTo`.
        SettingsPage.AppAccess -> AppAccessScreen(backTo)
        // The repair and unpair actions call `onFix` directly, so they skip the `AddModel` routing
        // in `fix`.
        SettingsPage.PhoneOps -> PhoneOpsScreen(
            status,
            androidRelease,
            onProblem,
            { onFix(Fix.RepairPhoneHelper) },
            { onFix(Fix.UnpairPhoneHelper) },
            backTo,
        )
        // A reference to the local `fix`, so fixes started from the notifications page also follow
        // the `AddModel` routing.
        SettingsPage.Notifications -> NotificationsScreen(status, ::fix, backTo)
        // Values and setters are passed in pairs, and each setter persists the flag before
        // updating the local state; `parallelSetting` is null whenever parallel tasks are switched
        // off.
        SettingsPage.DuringWork -> DuringWorkScreen(
            keepScreenOn,
            { v -> flags.setKeepScreenOn(v); keepScreenOn = v },
            muteTarget,
            { v -> flags.setMuteTarget(v); muteTarget = v },
            parallelSetting,
            { v -> flags.setParallelMax(v); parallelMax = v },
            backTo,
            autonomous,
            onAutonomous,
            operatingPace,
            { v -> flags.setOperatingPace(v); operatingPace = v },
            selfConfig,
            { v -> flags.setSelfConfig(v); selfConfig = v },
            taskStepLimit,
            { v -> flags.setTaskStepLimit(v); taskStepLimit = v },
        )
        // Only `AppLanguage.set` is called; the remembered `language` value is not reassigned
        // here.
        SettingsPage.Language -> LanguageScreen(
            language,
            { l -> AppLanguage.set(ctx, l) },
            backTo,
        )
        // The capsule mode is written to the flags, then the local copy is updated, so the home
        // row's pill follows.
        SettingsPage.Capsule -> CapsuleScreen(
            capsuleMode,
            { m -> flags.setCapsuleMode(m); capsuleMode = m },
            backTo,
        )
    }

    // 网络代理编辑框。
    if (netProxyDialogOpen) {
        // Opens with the loaded value, or an empty text while nothing is loaded; cancel only
        // closes the dialog.
        NetProxyDialog(
            proxyValue ?: "",
            { netProxyDialogOpen = false },
            { v ->
                scope.launch {
                    // The store write runs on IO; the following steps wait for it, so the dialog
                    // stays open until the value is persisted.
                    withContext(Dispatchers.IO) { netProxyStore.set(v) }
                    // Set after the write, so the row shows what was stored; changing this key
                    // also starts the `LaunchedEffect` again, which re-reads the browser mode.
                    proxyValue = v
                    netProxyDialogOpen = false
                }
            },
        )
    }
    // 问题说明框:有修复动作时给出修复按钮,否则只给关闭。
    dialogProblem?.let { p ->
        val copy = StatusCopy.explain(p, androidRelease)
        // The confirm button is the action button only when both `action` and `fix` are non-null.
        // If `action` is set but `fix` is null, the inner `let` yields null and the Elvis falls
        // back to Close. A Cancel button appears exactly when `fix` is non-null, so a fix without
        // action text gives Close plus Cancel.
        AlertDialog(
            onDismissRequest = { dialogProblem = null },
            title = { Text(copy.title) },
            text = { Text(copy.body) },
            confirmButton = {
                copy.action?.let { a ->
                    copy.fix?.let { f ->
                        TextButton(onClick = { dialogProblem = null; fix(f) }) { Text(a) }
                    }
                } ?: TextButton(onClick = { dialogProblem = null }) { Text(tr(R.string.close)) }
            },
            dismissButton = if (copy.fix != null) {
                { TextButton(onClick = { dialogProblem = null }) { Text(tr(R.string.cancel)) } }
            } else null,
        )
    }
}

/**
 * Stateless home page: it shows the prerequisite summary and the navigation groups, and every row
 * only calls the lambda passed in.
 */
@Composable
fun SettingsContent(
    status: SystemStatus,
    androidRelease: String,
    mainModel: String?,
    onBack: () -> Unit,
    onProblem: (Problem) -> Unit,
    onOpenModels: () -> Unit,
    onOpenPhoneOps: () -> Unit = {},
    onOpenAppAccess: () -> Unit = {},
    onOpenDuringWork: () -> Unit = {},
    capsuleMode: CapsuleMode = CapsuleMode.DEFAULT,
    onOpenCapsule: () -> Unit = {},
    onOpenNotifications: () -> Unit = {},
    language: AppLanguage = AppLanguage.System,
    onOpenLanguage: () -> Unit = {},
    onOpenMemory: (() -> Unit)? = null,
    onOpenAdvanced: () -> Unit = {},
    versionName: String = "",
    updateVersion: String? = null,
    onOpenAbout: () -> Unit = {},
) {
    // Whether the check counts a model as configured depends only on whether a main-model name
    // could be resolved.
    val check = Prerequisites.check(status, mainModel != null)
    PageScaffold(title = stringResource(R.string.settings_title), onBack = onBack) {
        StatusSummary(check, onProblem)
        GroupLabel(stringResource(R.string.settings_basic))
        GroupCard {
            // Shows the model name with an Ok tone, or the needs-attention text with a Warn tone
            // when no main model was resolved.
            NavRow(icon = Icons.Filled.SmartToy, title = tr(R.string.models_title), trailing = {
                StatusPill(mainModel ?: tr(R.string.pill_needs_attention), if (mainModel != null) PillTone.Ok else PillTone.Warn)
            }, onClick = onOpenModels)
            // The pill's state comes from SDK level, built-in shell and accessibility; see
            // `PhoneOpsPill`.
            NavRow(icon = Icons.Filled.TouchApp, title = tr(R.string.cap_phone), trailing = { PhoneOpsPill(status) }, onClick = onOpenPhoneOps)
            NavRow(icon = Icons.Filled.Notifications, title = tr(R.string.set_notifications), onClick = onOpenNotifications)
            NavRow(
                icon = Icons.Filled.DoNotDisturbOn,
                title = tr(R.string.work_title),
                onClick = onOpenDuringWork,
            )
            // `Off` and `Always` get their own labels; every other mode shows the default label.
            // Only `Off` uses the Off tone, and all the others are Ok.
            NavRow(icon = Icons.Filled.BubbleChart, title = tr(R.string.capsule_title), trailing = {
                StatusPill(
                    when (capsuleMode) {
                        CapsuleMode.Off -> tr(R.string.suppress_mode_off)
                        CapsuleMode.Always -> tr(R.string.suppress_mode_always)
                        else -> tr(R.string.suppress_mode_default)
                    },
                    if (capsuleMode == CapsuleMode.Off) PillTone.Off else PillTone.Ok,
                )
            }, onClick = onOpenCapsule)
            // Used as an expression without `else`, so this `when` has to cover every
            // `AppLanguage` value; adding a language stops the build until a branch is added here.
            NavRow(icon = Icons.Filled.Translate, title = tr(R.string.lang_title), trailing = {
                StatusPill(when (language) {
                    AppLanguage.System -> tr(R.string.lang_system)
                    AppLanguage.Zh -> tr(R.string.lang_zh)
                    AppLanguage.Hant -> tr(R.string.lang_hant)
                    AppLanguage.En -> tr(R.string.lang_en)
                    AppLanguage.Ja -> tr(R.string.lang_ja)
                    AppLanguage.Ko -> tr(R.string.lang_ko)
                    AppLanguage.Es -> tr(R.string.lang_es)
                    AppLanguage.Ru -> tr(R.string.lang_ru)
                }, PillTone.Neutral)
            }, onClick = onOpenLanguage)
        }

        GroupLabel(stringResource(R.string.settings_privacy))
        GroupCard {
            // The memory row appears only when the caller supplies a handler.
            onOpenMemory?.let {
                NavRow(
                    icon = Icons.Filled.Psychology,
                    title = tr(R.string.memory_title),
                    onClick = it,
                )
            }
            // Shown in every case; this row uses the same icon as the phone-operations row.
            NavRow(
                icon = Icons.Filled.TouchApp,
                title = tr(R.string.app_control_title),
                onClick = onOpenAppAccess,
            )
        }

        GroupLabel(stringResource(R.string.settings_other))
        GroupCard {
            NavRow(icon = Icons.Filled.Tune, title = stringResource(R.string.settings_advanced), onClick = onOpenAdvanced)
        }
        // A separate card, so About stands apart from the Advanced row in the same group.
        GroupCard {
            // A non-null `updateVersion` replaces the current version text and switches the tone
            // from Neutral to Warn.
            NavRow(icon = Icons.Filled.Info, title = tr(R.string.about_title), trailing = {
                // 有新版时显示新版本号,否则显示当前版本号。
                StatusPill(updateVersion ?: versionName, if (updateVersion != null) PillTone.Warn else PillTone.Neutral)
            }, onClick = onOpenAbout)
        }
    }
}

/** 高级设置内容。 */
@Composable
fun AdvancedSettingsContent(
    onBack: () -> Unit,
    proxy: String? = null,
    proxyNote: String? = null,
    onOpenProxy: () -> Unit = {},
    sandbox: SandboxStatus? = null,
    onOpenSandbox: () -> Unit = {},
    showRecovery: Boolean = true,
    onOpenRecovery: () -> Unit = {},
    mcpServersCount: Int? = null,
    onOpenMcpServers: () -> Unit = {},
    showDeveloper: Boolean = false,
    onOpenDeveloper: () -> Unit = {},
) {
    // Stateless: a row is shown only for data that is present, and each row only calls its lambda.
    PageScaffold(title = stringResource(R.string.settings_advanced), onBack = onBack) {
        // 不支持沙盒的设备不显示沙盒行。
        val shownSandbox = sandbox?.takeUnless { it is SandboxStatus.Unsupported }
        // The group label and card are skipped when no row would appear, for example when the
        // proxy is not loaded yet, the sandbox is null or `Unsupported`, and no server count is
        // given.
        if (proxy != null || shownSandbox != null || mcpServersCount != null) {
            GroupLabel(stringResource(R.string.settings_connections))
            GroupCard {
                // The pill prefers the computed note and falls back to the raw proxy value.
                if (proxy != null) {
                    NavRow(
                        icon = Icons.Filled.Public,
                        title = tr(R.string.proxy_title),
                        trailing = { StatusPill(proxyNote ?: proxy, PillTone.Neutral) },
                        onClick = onOpenProxy,
                    )
                }
                if (shownSandbox != null) {
                    // `Ready` gives an Ok tone and `Broken` a Warn tone; every other shown status,
                    // such as `Installing`, stays Neutral.
                    NavRow(
                        icon = Icons.Filled.Folder,
                        title = tr(R.string.sandbox_title),
                        trailing = {
                            StatusPill(
                                sandboxValue(shownSandbox),
                                when (shownSandbox) {
                                    is SandboxStatus.Ready -> PillTone.Ok
                                    is SandboxStatus.Broken -> PillTone.Warn
                                    else -> PillTone.Neutral
                                },
                            )
                        },
                        onClick = onOpenSandbox,
                    )
                }
                // The count is formatted into the summary string, so zero servers still shows a
                // row.
                if (mcpServersCount != null) {
                    NavRow(
                        icon = Icons.Filled.Storage,
                        title = stringResource(R.string.mcp_servers_title),
                        trailing = {
                            StatusPill(stringResource(R.string.com_mcp_servers_summary, mcpServersCount), PillTone.Neutral)
                        },
                        onClick = onOpenMcpServers,
                    )
                }
            }
        }
        // The caller passes `sdkInt >= 31`, so on older devices there is no maintenance group and
        // Recovery can't be reached from here.
        if (showRecovery) {
            GroupLabel(stringResource(R.string.settings_maintenance))
            GroupCard {
                NavRow(icon = Icons.Filled.HealthAndSafety, title = stringResource(R.string.recovery_title), onClick = onOpenRecovery)
            }
        }
        // Follows the same build check that hides the developer pages in `SettingsScreen`.
        if (showDeveloper) {
            GroupLabel(stringResource(R.string.settings_developer_group))
            GroupCard {
                NavRow(icon = Icons.Filled.Code, title = stringResource(R.string.developer_title), onClick = onOpenDeveloper)
            }
        }
    }
}

/** 手机操作状态胶囊:API 31 以下不支持;内置 shell 在跑且无障碍已开为可用,否则需处理。 */
@Composable
private fun PhoneOpsPill(status: SystemStatus) {
    // Declared without a value and assigned in every `when` branch; the compiler requires both to
    // be set on each path.
    val tone: PillTone
    val label: String
    when {
        // Checked first, so below API 31 the pill reads unsupported whatever the shell and
        // accessibility states are.
        status.sdkInt < 31 -> { tone = PillTone.Neutral; label = stringResource(R.string.pill_unsupported) }
        // Available only when both hold; a running shell with accessibility off gives the Warn
        // pill.
        status.builtinShell == BuiltinShellStatus.Running &&
            status.accessibility == AccessibilityState.On -> { tone = PillTone.Ok; label = stringResource(R.string.pill_available) }
        else -> { tone = PillTone.Warn; label = stringResource(R.string.pill_needs_attention) }
    }
    StatusPill(label, tone)
}

/** 沙盒状态文案。 */
private fun sandboxValue(s: SandboxStatus): String = when (s) {
    is SandboxStatus.Ready -> tr(R.string.sandbox_ready)
    is SandboxStatus.Installing -> tr(R.string.sandbox_preparing)
    is SandboxStatus.Broken -> tr(R.string.pill_needs_attention)
    else -> tr(R.string.sandbox_not_prepared)
}

/** 预检汇总卡:无问题显示全就绪(不带按钮),否则显示首个问题与处理按钮。 */
@Composable
private fun StatusSummary(check: Prerequisites.Check, onProblem: (Problem) -> Unit) {
    // FocusMayLeak 不进汇总卡。
    val shown = check.problems.firstOrNull { it != Problem.FocusMayLeak }
    // `shown` is null when there are no problems, or when every problem is `FocusMayLeak`; then
    // the all-ready card is drawn.
    if (shown == null) {
        // Both branches use the same test tag, so tests find the card in either state.
        StateCard(MikaIcons.Check, stringResource(R.string.all_ready), stringResource(R.string.settings_all_ready_detail), TileTone.Ok, Modifier.testTag("settings-status"))
        return
    }
    // Only the first remaining problem gets a banner; any others are not shown in this card.
    val copy = StatusCopy.banner(shown)
    // A problem listed among the blockers gives a Bad tile, and any other problem a Warn tile.
    val tone = if (shown in check.blockers) TileTone.Bad else TileTone.Warn
    // The button passes the same problem back, and `SettingsScreen` then either fixes it directly
    // or opens the explanation dialog.
    StateCard(MikaIcons.Exclaim, copy.title, copy.detail, tone, Modifier.testTag("settings-status")) {
        MikaButton(copy.link, { onProblem(shown) }, kind = ButtonKind.Tonal, size = ButtonSize.Small)
    }
}
