package com.pelberio.mika.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleStartEffect
import com.pelberio.mika.BuildConfig
import com.pelberio.mika.MikaApp
import com.pelberio.mika.about.Diagnostics
import com.pelberio.mika.about.DiagnosticsCollector
import com.pelberio.mika.about.MikaLinks
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.web.WebHandover
import com.pelberio.mika.cap.web.WebSites
import com.pelberio.mika.i18n.I18n
import com.pelberio.mika.kelvin.KelvinTaskBridgeService
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.replay.FileRouteStore
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.SystemStatusMonitor
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Opens [url] in the user's browser, or tells the user that no browser is available. */
fun openInBrowser(context: Context, url: String) {
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE),
        )
    } catch (e: ActivityNotFoundException) {
        // Thrown when no installed activity can handle a browsable view intent for this URL.
        Toast.makeText(context, AboutCopy.NO_BROWSER, Toast.LENGTH_SHORT).show()
    }
}

/** Tries [start] on each candidate in order; true as soon as one of them starts. */
fun <T> firstThatStarts(candidates: List<T>, start: (T) -> Boolean): Boolean =
    candidates.any { start(it) }

/**
 * Root composable: owns the navigation stack and the first-run onboarding, and renders the
 * screen for the current route, with chat at the root.
 *
 * Fixes that are not handled here are passed on to [onUnhandledFix].
 */
@Composable
private fun MikaRoot(
    store: ProviderStore,
    monitor: SystemStatusMonitor,
    onUnhandledFix: (Fix) -> Unit,
    /** A conversation to open, if any; [onConversationOpened] fires once it has been opened. */
    requestedConversation: String?,
    onConversationOpened: () -> Unit,
) {
    val nav = rememberNavStack()
    var setupRepair by rememberSaveable { mutableStateOf(false) }
    /** The onboarding step currently shown; null when no onboarding is in progress. */
    var onboardingStep by rememberSaveable { mutableStateOf<OnboardingStep?>(null) }

    // Model and phone-setup fixes are handled in-app; everything else goes to the host.
    val onFix: (Fix) -> Unit = { fix ->
        when (fix) {
            Fix.AddModel -> nav.push(Route.Models)
            Fix.OpenPhoneSetup, Fix.RepairPhoneHelper -> {
                // OpenPhoneSetup sets this back to false, so a repair flag left over from an
                // earlier RepairPhoneHelper does not carry into a plain setup visit.
                setupRepair = fix == Fix.RepairPhoneHelper
                nav.push(Route.PhoneSetup)
            }
            else -> onUnhandledFix(fix)
        }
    }

    /** The opened run's id, shown by [Route.Run]. */
    var runId by rememberSaveable { mutableStateOf<String?>(null) }
    /** The opened source's run id, shown by [Route.Source]. */
    var sourceRunId by rememberSaveable { mutableStateOf<String?>(null) }
    /** The opened source's fallback text, paired with [sourceRunId]. */
    var sourceLegacyText by rememberSaveable { mutableStateOf<String?>(null) }
    val statusState = monitor.status.collectAsState()
    // Only whether a main role is set matters here, not which one it is.
    val hasMainRole = store.roles.collectAsState().value.main != null
    val check = Prerequisites.check(statusState.value, hasMainRole)
    val context = LocalContext.current
    val app = context.applicationContext as MikaApp
    val updateState by app.updates.state.collectAsState()
    // Open a requested conversation once it arrives and return to the chat root.
    LaunchedEffect(requestedConversation) {
        if (requestedConversation != null) {
            app.chat.openConversation(requestedConversation)
            // The stack is reset before the host is told, so the conversation appears at the chat
            // root. If the host then clears the request, the key becomes null and the effect runs
            // again without doing anything.
            nav.reset()
            onConversationOpened()
        }
    }

    // Read once per composition of this root and passed to Settings.
    val androidRelease = remember { Build.VERSION.RELEASE }
    val memoryRuntime = remember { MemoryRuntime.of(context) }
    val phoneSetup = remember { PhoneServices.of(context).setupPrompt }
    // A pending open request pushes the memory screen.
    val openRequest by memoryRuntime.openRequest.collectAsState()
    LaunchedEffect(openRequest) {
        // Keyed on the request value, so the same pending request does not push the memory screen
        // a second time. It is cleared when leaving the memory screen.
        if (openRequest != null) nav.push(Route.Memory)
    }

    val onboardingState = remember { OnboardingState(context) }

    fun onboardingInputs(): Onboarding.Inputs =
        Onboarding.Inputs(
            store.roles.value.main != null,
            onboardingState.modelSetupDone(),
            // Phone setup is needed on API 31+ while the built-in shell is not running.
            statusState.value.builtinShell != BuiltinShellStatus.Running &&
                statusState.value.sdkInt >= 31,
            phoneSetup.guideSeen(),
        )

    /** Records [step] and shows its screen; a null step ends onboarding and resets to the root. */
    fun goOnboarding(step: OnboardingStep?) {
        onboardingStep = step
        when (step) {
            null -> nav.reset()
            OnboardingStep.Welcome -> nav.show(Route.Welcome)
            OnboardingStep.Model -> nav.show(Route.ModelSetup)
            OnboardingStep.Phone -> {
                // The phone step inside onboarding always opens in first-time setup mode, never
                // repair mode.
                setupRepair = false
                nav.show(Route.PhoneSetup)
            }
        }
    }

    // First-run onboarding: start at the first step that is still needed, if any.
    LaunchedEffect(Unit) {
        // The step is saveable, so after recreation an onboarding already in progress keeps its
        // step, and this effect does not restart it from the beginning.
        if (onboardingStep == null) {
            val step = Onboarding.start(onboardingInputs())
            if (step != null) goOnboarding(step)
        }
    }
    val phoneSetupNeeded by phoneSetup.needed.collectAsState()
    // Enabled only while the stack can pop. At the root, system back is not intercepted here.
    BackHandler(nav.canGoBack) { nav.back() }

    val onBack: () -> Unit = { nav.back() }
    val holder = rememberSaveableStateHolder()
    // Exactly one screen is composed, chosen by the top of the navigation stack.
    when (nav.current) {
        Route.PhoneSetup ->
            PhoneSetupScreen(
                statusState.value,
                setupRepair,
                onFix,
                onboardingStep == OnboardingStep.Phone,
                {
                    phoneSetup.markGuideSeen()
                    // Inside onboarding, finishing phone setup ends the flow instead of popping,
                    // because the onboarding screens are shown rather than pushed.
                    if (onboardingStep == OnboardingStep.Phone) goOnboarding(null) else nav.back()
                },
            )
        Route.Welcome ->
            WelcomeScreen({ goOnboarding(OnboardingStep.Model) })
        Route.ModelSetup -> {
            val inFlow = onboardingStep == OnboardingStep.Model
            ModelSetupScreen(
                store,
                inFlow,
                { if (inFlow) goOnboarding(OnboardingStep.Welcome) else nav.back() },
                {
                    if (inFlow) {
                        // Marked done before the inputs are rebuilt, so Onboarding.next sees model
                        // setup as finished and can move past it.
                        onboardingState.markModelSetupDone()
                        // A null next step ends onboarding and resets the stack to the chat root.
                        goOnboarding(Onboarding.next(OnboardingStep.Model, onboardingInputs()))
                    } else {
                        nav.back()
                    }
                },
            )
        }
        // The chat root, rendered inside its drawer.
        Route.Chat ->
            holder.SaveableStateProvider("Chat") {
                // Refresh the chat whenever the screen is started again.
                LifecycleStartEffect(Unit) { app.chat.refresh(); onStopOrDispose {} }
                val drawerDot = AboutCopy.drawerDot(updateState)
                ChatWithDrawer(
                    app.chat,
                    check,
                    MikaTheme.reduceMotion,
                    { ConversationStore.shared(context).list() },
                    ConversationStore.shared(context).changes,
                    { ConversationStore.shared(context).title(it) },
                    { nav.pushFromDrawer(Route.Plans) },
                    { nav.pushFromDrawer(Route.Memory) },
                    { nav.pushFromDrawer(Route.Browser) },
                    { nav.pushFromDrawer(Route.Screens) },
                    { nav.pushFromDrawer(Route.Settings) },
                    { nav.pushFromDrawer(Route.About) },
                    drawerDot,
                    nav.reopenDrawer,
                    nav::drawerReopened,
                ) { openDrawer ->
                    ChatScreen(
                        chat = app.chat,
                        check = check,
                        status = statusState.value,
                        phoneSetupNeeded = phoneSetupNeeded,
                        onFix = onFix,
                        onOpenDrawer = openDrawer,
                        onOpenUrl = { url -> openInBrowser(context, url) },
                        onOpenRun = { id ->
                            runId = id
                            nav.push(Route.Run)
                        },
                        onOpenSource = { id, text ->
                            sourceRunId = id
                            sourceLegacyText = text
                            nav.push(Route.Source)
                        },
                    )
                }
            }
        Route.Settings -> {
            val autonomous by app.approvals.autonomous.collectAsState()
            SettingsScreen(
                store,
                statusState.value,
                androidRelease,
                onFix,
                onBack,
                { nav.push(Route.Models) },
                { nav.push(Route.Memory) },
                autonomous,
                app.approvalControl::setAutonomous,
                updateState.available?.version,
                { nav.push(Route.About) },
                app.mcpServers,
            )
        }
        Route.Models ->
            ModelsScreen(
                store,
                onBack,
                { nav.push(Route.SpeechModel) },
                { nav.push(Route.Usage) },
            )
        Route.Usage ->
            UsageScreen(app.usage, store.providers, onBack)
        Route.SpeechModel ->
            SpeechModelScreen(store, onBack)
        Route.About ->
            AboutScreen(
                appVersion = BuildConfig.VERSION_NAME,
                buildCommit = BuildConfig.GIT_HASH,
                debugBuild = BuildConfig.DEBUG,
                update = updateState,
                // The feedback link is prefilled with device and build facts only; built once.
                feedbackUrl = remember {
                    MikaLinks.issueUrl(
                        MikaLinks.Device(
                            Build.MANUFACTURER,
                            Build.MODEL,
                            Build.VERSION.RELEASE,
                            Build.VERSION.SDK_INT,
                            BuildConfig.VERSION_NAME,
                            BuildConfig.GIT_HASH,
                        ),
                    )
                },
                onCheckForUpdate = app.updates::checkInBackground,
                onOpenUrl = { url -> openInBrowser(context, url) },
                onOpenLicenses = { nav.push(Route.License) },
                onBack = onBack,
                renderDiagnostics = {
                    Diagnostics.render(DiagnosticsCollector.collect(context, statusState.value))
                },
            )
        Route.License ->
            LicensesScreen(onBack = onBack)
        Route.Browser -> {
            // Remembered so the same browser instance survives recomposition.
            val browser = remember { UserBrowser.of(context) }
            BrowserScreen(browser = browser, onBack = onBack)
        }
        Route.Memory -> {
            val registry = remember { WebSites.registry(context) }
            val entries by registry.entries.collectAsState()
            val websites = WebSitesState(
                entries = entries,
                onOpen = { url -> WebHandover.showLogin(context, url) },
                onLogout = { host -> WebSites.login(context).logout(host) },
                onLogoutAll = { WebSites.logoutAll(context) },
            )
            // Within this branch, store is the route store and hides the ProviderStore parameter.
            val store = remember { FileRouteStore.shared(context) }
            var routeCount by remember { mutableStateOf<Int?>(null) }
            val scope = rememberCoroutineScope()
            // The route count is read off the main thread.
            LaunchedEffect(Unit) {
                // Until this finishes, routeCount stays null, which tells the screen that the
                // count is still loading.
                routeCount = withContext(Dispatchers.IO) { store.count() }
            }
            // The memory view model is built off the main thread; null until it is ready.
            val model by produceState<MemoryViewModel?>(null) {
                // Given the route's own coroutine scope, so work the model starts on it is
                // cancelled when the memory route leaves composition.
                value = withContext(Dispatchers.IO) { MemoryViewModel(memoryRuntime, scope) }
            }
            model?.let { memory ->
                // A pending open request jumps straight to the skills segment.
                LaunchedEffect(memory) {
                    // Keyed on the model, so this runs once when the model becomes ready, not on
                    // every recomposition.
                    if (memoryRuntime.openRequest.value != null) memory.select(Segment.Skills)
                }
                MemoryDataScreen(
                    vm = memory,
                    webSites = websites,
                    routesCount = routeCount,
                    onClearRoutes = {
                        scope.launch {
                            withContext(Dispatchers.IO) { store.clear() }
                            // Set to zero only after the clear has finished on the IO dispatcher.
                            routeCount = 0
                        }
                    },
                    onBack = {
                        // Clear the pending request so the next plain open does not jump to skills.
                        memoryRuntime.requestOpen(null)
                        nav.back()
                    },
                )
            }
        }
        Route.Run -> {
            // A fresh view model per opened run; without a run id the route is left again.
            val currentRunId = runId
            val runTimeline =
                remember(currentRunId) {
                    currentRunId?.let {
                        RunTimelineViewModel(
                            RunStore(context),
                            it,
                            usedMemoryTexts = app.chat::usedMemoryTexts,
                            hasTaskRun = { id -> app.taskState.runs.value.any { run -> run.runId.value == id } },
                        )
                    }
                }
            runTimeline?.let { RunTimelineScreen(it, onBack) }
                ?: run { LaunchedEffect(Unit) { nav.back() } }
        }
        Route.Source -> {
            // A fresh view model whenever the opened source or its fallback text changes.
            val sourceViewModel =
                remember(sourceRunId, sourceLegacyText) {
                    // Built even when sourceRunId is null; the fallback text is passed along with
                    // it.
                    SourceViewModel(
                        store = RunStore(context),
                        initialRunId = sourceRunId,
                        fallbackText = sourceLegacyText,
                        labelOf = { packageName -> ConfirmationNotifier.appLabel(context, packageName) },
                    )
                }
            SourceScreen(sourceViewModel, onBack)
        }
        Route.Plans ->
            PlansScreen(
                context,
                onBack,
                { id ->
                    app.chat.openConversation(id)
                    // Opening a plan's conversation returns straight to the chat root instead of
                    // popping one screen.
                    nav.reset()
                },
            )
        Route.Screens ->
            ScreensScreen(
                taskState = app.taskState,
                onBack = onBack,
                onOpenConversation = { id ->
                    app.chat.openConversation(id)
                    nav.reset()
                },
            )
    }
}

/**
 * The activity Android starts: it shows [MikaRoot] in the app's theme, hands the fixes MikaRoot
 * does not handle to the matching system screens, and opens a conversation it is asked to open.
 */
class MainActivity : ComponentActivity() {
    private val app get() = application as MikaApp
    private val monitor by lazy { SystemStatusMonitor.shared(this) }

    /** The conversation the launching intent asks to open; cleared once MikaRoot opened it. */
    private var requestedConversation by mutableStateOf<String?>(null)

    /** Told whether the microphone was granted, once the user answers [askMicrophone]. */
    private var microphoneAnswer: ((Boolean) -> Unit)? = null

    // The language picked in Settings reaches stringResource through the activity's resources.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(I18n.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedConversation = intent?.getStringExtra(EXTRA_CONVERSATION)
        // Opening the app (re)starts the task connection of a signed-in Kelvin account.
        KelvinTaskBridgeService.startIfSignedIn(this)
        setContent {
            MikaTheme {
                MikaRoot(
                    app.providers,
                    monitor,
                    ::openSystemFix,
                    requestedConversation,
                    { requestedConversation = null },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra(EXTRA_CONVERSATION)?.let { requestedConversation = it }
    }

    override fun onResume() {
        super.onResume()
        // Most fixes happen in system settings, so the status is read again on return.
        monitor.refresh()
    }

    /** Asks the user for the microphone permission; [answered] learns whether it was granted. */
    fun askMicrophone(answered: (Boolean) -> Unit) {
        microphoneAnswer = answered
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MICROPHONE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_MICROPHONE) return
        microphoneAnswer?.invoke(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        microphoneAnswer = null
    }

    /** Acts on the phone helper for its fixes, else starts the first system screen that carries out [fix]. */
    private fun openSystemFix(fix: Fix) {
        val shell = PhoneServices.of(this).shellManager
        when (fix) {
            Fix.RetryPhoneHelper -> return shell.reconnectInBackground()
            Fix.UnpairPhoneHelper -> return shell.unpair()
            else -> Unit
        }
        firstThatStarts(fix.intents(this)) { intent ->
            try {
                startActivity(intent)
                true
            } catch (e: ActivityNotFoundException) {
                false
            }
        }
    }

    companion object {
        /** Intent extra: the id of a conversation to open. */
        const val EXTRA_CONVERSATION = "conversation"
        private const val REQUEST_MICROPHONE = 1
    }
}
