/*
 * Builds the speech model picker and the Doubao credential page on top of a ModelSetupViewModel
 * that is created once per composition and fed the ProviderStore, a composition-scoped coroutine
 * scope and the app's speech service. SpeechModelScreen chooses between two modes: with an account
 * in the store it shows SpeechModelContent limited to the system rows, and otherwise it shows the
 * full list or, while doubaoSetup is true, DoubaoSetupPage in its place. Every pick goes through a
 * SpeechPickActions built in SpeechModelScreen, so SpeechModelContent, DoubaoRow and
 * DoubaoSetupPage only call these callbacks and keep no choice of their own. DoubaoSetupPage keeps
 * the typed secrets in local state and hands them to saveDoubao, which stores them through the
 * speech service and marks Doubao as configured.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import com.pelberio.mika.voice.DoubaoCredentials
import com.pelberio.mika.voice.SpeechChoice
import com.pelberio.mika.voice.SpeechOptions
import com.pelberio.mika.voice.SystemSpeech

/**
 * Speech model picker. Owns its own [ModelSetupViewModel]; unless the session is
 * limited to system speech, the provider models are listed on entry.
 */
@Composable
fun SpeechModelScreen(store: ProviderStore, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The safe cast yields null when the application is not a MikaApp, and then speech is null as
    // well.
    val app = context.applicationContext as? MikaApp
    val speech = app?.speech
    // Read only once, from the service, when first composed; after that only saveDoubao and
    // clearDoubao below change this flag.
    var doubaoConfigured by remember { mutableStateOf(speech?.hasDoubaoCredentials == true) }
    var doubaoSetup by remember { mutableStateOf(false) }
    // Remembered without keys, so one view model lives for this screen's whole stay in
    // composition; the capability lambda reads systemSilent each time it is called, not once at
    // creation.
    val vm = remember {
        ModelSetupViewModel(
            store,
            scope,
            speech = speech,
            capability = { SystemSpeech.capability(context.applicationContext, speech?.systemSilent?.value == true) },
        )
    }
    val ui = vm.state.collectAsState()
    val speechTests by vm.speechProbe.collectAsState()
    val accountBacked = store.kelvinAccount != null
    // Keyed on accountBacked, so listing and probe clearing run again if that flag changes between
    // recompositions.
    LaunchedEffect(accountBacked) {
        if (!accountBacked) vm.ensureListed()
        // Drop any failure left over from an earlier visit.
        vm.clearSpeechProbe()
    }
    if (accountBacked) {
        // Only 系统语音 and 关闭 can be picked here; any other pick is ignored.
        SpeechModelContent(
            ui = ui.value,
            probe = emptyMap(),
            actions = SpeechPickActions(
                pick = { choice ->
                    if (choice == SpeechChoice.System || choice == SpeechChoice.Off) {
                        // The pick is committed before the screen is left; a pick that is neither
                        // System nor Off changes nothing and does not navigate.
                        vm.pickSpeech(choice)
                        onBack()
                    }
                },
            ),
            onBack = onBack,
            systemOnly = true,
        )
    } else {
        // Rebuilt on every recomposition, so each lambda sees the current doubaoSetup and
        // doubaoConfigured.
        val actions = SpeechPickActions(
            pick = { choice ->
                vm.pickSpeech(choice)
                onBack()
            },
            pickModel = { providerId, model -> vm.pickSpeechModel(providerId, model, onBack) },
            openDoubao = { doubaoSetup = true },
            saveDoubao = { apiKey, appId, accessKey, resourceId ->
                checkNotNull(speech).saveDoubao(DoubaoCredentials(apiKey, appId, accessKey), resourceId)
                doubaoConfigured = true
                vm.pickSpeech(SpeechChoice.Doubao(resourceId))
                doubaoSetup = false
            },
            useDoubao = { resource ->
                vm.pickSpeech(SpeechChoice.Doubao(resource))
                doubaoSetup = false
            },
            clearDoubao = {
                speech?.clearDoubao()
                doubaoConfigured = false
                // Re-commit the settings' current choice once the credentials are gone.
                speech?.let { vm.pickSpeech(it.choice.value) }
                doubaoSetup = false
            },
        )
        if (doubaoSetup) {
            // While the setup page is shown, system back returns to the list instead of leaving
            // the whole screen.
            BackHandler { doubaoSetup = false }
            DoubaoSetupPage(
                choice = ui.value.speech,
                configured = doubaoConfigured,
                actions = actions,
            ) { doubaoSetup = false }
        } else {
            // The view model's speechProbe map, keyed by provider id, supplies the failure texts
            // shown under each group.
            SpeechModelContent(ui.value, speechTests, actions, onBack, doubaoConfigured = doubaoConfigured)
        }
    }
}

/**
 * Draws the system group, the Doubao row and one group per provider, with a probe failure or a
 * running hint under each provider group; it only reads ui and calls actions.
 */
@Composable
fun SpeechModelContent(
    ui: ModelSetupUi,
    probe: Map<String, String>,
    actions: SpeechPickActions,
    onBack: () -> Unit,
    doubaoConfigured: Boolean = false,
    /** When true, only the system speech rows are shown. */
    systemOnly: Boolean = false,
) {
    val c = MikaTheme.colors
    val system = ui.systemSpeech
    // In system-only mode a provider or Doubao pick is displayed as Auto; the
    // stored choice itself is left unchanged.
    val speech = if (systemOnly && (ui.speech is SpeechChoice.Provider || ui.speech is SpeechChoice.Doubao)) {
        SpeechChoice.Auto
    } else {
        ui.speech
    }
    // Auto resolves to system speech while it is usable, so that row reads as selected.
    val systemSelected = system.usable &&
        (speech == SpeechChoice.System || speech == SpeechChoice.Auto)
    Page(tr(R.string.role_speech), onBack) {
        Text(
            tr(R.string.speech_hint),
            fontSize = 14.5.sp,
            lineHeight = 22.sp,
            color = c.ink2,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )

        GroupCard {
            SystemSpeechRows(system, systemSelected, actions, speech)
        }

        // Returning from the Page lambda also skips the closing footer note.
        if (systemOnly) return@Page   // no Doubao or provider groups in this mode

        DoubaoRow(speech, doubaoConfigured, actions)

        for (g in SpeechOptions.groups(ui.providers)) {
            val provider = g.provider
            // Only the provider whose id equals speechTesting shows the running hint.
            val testing = ui.speechTesting == provider.id
            GroupLabel(ModelsCopy.providerName(provider))
            // A saved pick stays listed even when the group no longer offers that model.
            val pick = (speech as? SpeechChoice.Provider)?.takeIf { it.providerId == provider.id }
            // Example: with g.models [a, b] and a saved pick c, rows is [a, b, c]; a saved pick a
            // keeps [a, b]; without a pick for this provider, rows is g.models.
            val rows = pick?.model?.takeIf { it !in g.models }?.let { g.models + it } ?: g.models
            GroupCard {
                SpeechGroupRows(rows, provider, pick?.model, ui, actions, testing)
            }
            // A failure replaces the running hint and is scrolled into view.
            val failure = probe[provider.id]
            when {
                failure != null -> {
                    // Remembered per position in the loop, so each provider group that shows a
                    // failure has its own requester.
                    val revealor = remember { BringIntoViewRequester() }
                    // Runs again only when the failure text changes, not on every recomposition.
                    LaunchedEffect(failure) { revealSpeechFailure(revealor) }
                    FooterNote(
                        failure,
                        Modifier.bringIntoViewRequester(revealor).testTag("speech-pick-failed"),
                        color = c.bad,
                    )
                }
                // The running hint shows only when there is no failure for this provider and the
                // group has at least one row.
                testing && rows.isNotEmpty() -> FooterNote(ModelSetupCopy.TESTING, Modifier.testTag("speech-pick-running"))
            }
        }
        FooterNote(tr(R.string.speech_footer), Modifier.padding(top = 8.dp))
    }
}

/**
 * One radio row for Doubao: a tap selects it once credentials exist and opens setup before that.
 */
@Composable
private fun DoubaoRow(choice: SpeechChoice, configured: Boolean, actions: SpeechPickActions) {
    val c = MikaTheme.colors
    GroupLabel(tr(R.string.speech_doubao_group))
    GroupCard {
        // A stored Doubao choice without credentials is shown as unselected.
        val selected = configured && choice is SpeechChoice.Doubao
        // When the current choice is not Doubao, this default resource id is used for the pick and
        // the note.
        val resource = (choice as? SpeechChoice.Doubao)?.resourceId ?: "volc.seedasr.sauc.duration"
        RadioRow(
            label = tr(R.string.speech_doubao_model),
            selected = selected,
            onClick = { if (configured) actions.pick(SpeechChoice.Doubao(resource)) else actions.openDoubao() },
            note = if (selected) tr(R.string.speech_doubao_configured, tr(planName(resource))) else tr(R.string.speech_doubao_note),
            divider = true,
        ) {
            // The chevron opens the setup page, also once configured, where the key can be removed.
            Row(Modifier.clickable(onClick = actions.openDoubao), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (configured) tr(R.string.model_setup_configure) else tr(R.string.model_setup_off),
                    fontSize = 11.5.sp,
                    color = if (configured) c.ink3 else c.warn,
                )
                Icon(
                    Icons.AutoMirrored.Rounded.ChevronRight,
                    contentDescription = if (configured) tr(R.string.speech_doubao_configure) else tr(R.string.model_setup_set_key),
                    tint = c.ink3,
                    modifier = Modifier.padding(start = 2.dp),
                )
            }
        }
    }
}

/**
 * Only this exact resource id maps to the concurrent plan text; every other id, including the
 * default, maps to the duration text.
 */
private fun planName(resource: String): Int =
    if (resource == "volc.seedasr.sauc.concurrent") R.string.speech_doubao_concurrent else R.string.speech_doubao_duration

/** Doubao credential setup. The Doubao choice is picked only once credentials
 *  are saved or the saved ones are reused. */
@Composable
fun DoubaoSetupPage(
    choice: SpeechChoice,
    configured: Boolean,
    actions: SpeechPickActions,
    onBack: () -> Unit,
) {
    val c = MikaTheme.colors
    // false is the first segment, which uses apiKey; true is the second, which uses appId and
    // accessKey.
    var legacy by remember { mutableStateOf(false) }
    var apiKey by remember { mutableStateOf("") }
    var appId by remember { mutableStateOf("") }
    var accessKey by remember { mutableStateOf("") }
    // Remembered once, so a later change to choice does not reset the plan picked on this page.
    var resource by remember { mutableStateOf((choice as? SpeechChoice.Doubao)?.resourceId ?: "volc.seedasr.sauc.duration") }
    var saveFailed by remember { mutableStateOf(false) }
    // Recomputed on each recomposition from the fields of the active mode; the other mode's fields
    // are always sent as empty strings.
    val credentials = DoubaoCredentials(
        apiKey = if (legacy) "" else apiKey.trim(),
        appId = if (legacy) appId.trim() else "",
        accessKey = if (legacy) accessKey.trim() else "",
    )
    // Whitespace-only input also counts as blank here, so such input is not treated as new
    // credentials.
    val keepsSavedCredentials = apiKey.isBlank() && appId.isBlank() && accessKey.isBlank()
    Page(tr(R.string.speech_doubao_model), onBack) {
        Text(
            tr(R.string.speech_doubao_setup_hint),
            fontSize = 14.5.sp,
            lineHeight = 22.sp,
            color = c.ink2,
            modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
        )
        GroupLabel(tr(R.string.speech_doubao_credentials))
        // Switching the authentication mode clears all fields so a stale secret
        // cannot survive into a save.
        SegmentedControl(
            labels = listOf(tr(R.string.speech_doubao_new), tr(R.string.speech_doubao_legacy)),
            selected = if (legacy) 1 else 0,
            onSelect = { index ->
                legacy = index == 1
                apiKey = ""
                appId = ""
                accessKey = ""
            },
            modifier = Modifier.padding(bottom = 8.dp),
        )
        // Each setter writes straight into this page's state, so credentials and
        // keepsSavedCredentials follow every keystroke.
        GroupCard { DoubaoSetupFields(legacy, appId, accessKey, apiKey, { appId = it }, { accessKey = it }, { apiKey = it }) }
        GroupLabel(tr(R.string.speech_doubao_plan))
        // Only the plan resource is updated here; the secret fields are left unchanged.
        GroupCard { DoubaoPlanFields(resource) { resource = it } }
        FooterNote(tr(R.string.speech_doubao_privacy), Modifier.padding(top = 8.dp))
        MikaButton(
            tr(R.string.speech_doubao_save),
            {
                // A failed save is shown on this page; the secret fields are
                // cleared either way.
                saveFailed = runCatching {
                    // Example: configured with all three fields empty calls useDoubao, which picks
                    // Doubao with this resource and closes the page; typing any field calls
                    // saveDoubao with the new credentials.
                    if (configured && keepsSavedCredentials) {
                        actions.useDoubao(resource)
                    } else {
                        actions.saveDoubao(credentials.apiKey, credentials.appId, credentials.accessKey, resource)
                    }
                }.isFailure
                // Also cleared after a success, and on success SpeechModelScreen has already set
                // doubaoSetup to false and closed this page.
                apiKey = ""
                appId = ""
                accessKey = ""
            },
            Modifier.fillMaxWidth().padding(top = 8.dp).testTag("speech-doubao-save"),
            enabled = credentials.valid || (configured && keepsSavedCredentials),
        )
        // Stays shown until the next save attempt resets saveFailed.
        if (saveFailed) {
            FooterNote(
                tr(R.string.speech_doubao_save_failed),
                Modifier.padding(top = 8.dp),
                color = c.bad,
            )
        }
        // clearDoubao removes the credentials, commits the settings' current choice again and
        // closes this page.
        if (configured) {
            Box(Modifier.fillMaxWidth().padding(top = 6.dp), contentAlignment = Alignment.Center) {
                Text(
                    tr(R.string.speech_doubao_remove),
                    style = MikaType.body,
                    color = c.bad,
                    modifier = Modifier
                        .clip(MikaShapes.pill)
                        .clickable(onClick = actions.clearDoubao)
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .testTag("speech-doubao-remove"),
                )
            }
        }
    }
}
