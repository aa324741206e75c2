package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.voice.SpeechChoice
import com.pelberio.mika.voice.SystemCapability

/** What the speech-model screen's rows do when tapped. */
class SpeechPickActions(
    /** Pick a whole choice (system, off, Doubao). */
    val pick: (SpeechChoice) -> Unit,
    /** Pick a provider's transcription model; it is tested before it is kept. */
    val pickModel: (providerId: String, model: String) -> Unit = { _, _ -> },
    val openDoubao: () -> Unit = {},
    /** Store new Doubao credentials (API key, app ID, access key) and pick the plan. */
    val saveDoubao: (apiKey: String, appId: String, accessKey: String, resourceId: String) -> Unit = { _, _, _, _ -> },
    /** Keep the stored credentials and pick the plan. */
    val useDoubao: (resourceId: String) -> Unit = {},
    val clearDoubao: () -> Unit = {},
)

/** A sub-page of the speech screens. */
@Composable
internal fun Page(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) =
    PageScaffold(title, onBack, content)

/** Scrolls a failed group's note into view. */
suspend fun revealSpeechFailure(requester: BringIntoViewRequester) {
    requester.bringIntoView()
}

/** The system recognizer row (selected per [selected]) and the off row. */
@Composable
fun SystemSpeechRows(system: SystemCapability, selected: Boolean, actions: SpeechPickActions, speech: SpeechChoice) {
    RadioRow(
        label = tr(R.string.stg_speech_system),
        selected = selected,
        onClick = { actions.pick(SpeechChoice.System) },
        note = when {
            !system.usable -> tr(R.string.stg_speech_system_unusable)
            system.onDevice -> tr(R.string.stg_speech_system_offline)
            else -> null
        },
        enabled = system.usable,
        modifier = Modifier.testTag("speech-system"),
    )
    RadioRow(
        label = tr(R.string.stg_speech_off),
        selected = speech == SpeechChoice.Off,
        onClick = { actions.pick(SpeechChoice.Off) },
        divider = true,
        modifier = Modifier.testTag("speech-off"),
    )
}

/** One provider's transcription models; [picked] is the chosen one. Rows wait while [testing]. */
@Composable
fun SpeechGroupRows(
    rows: List<String>,
    provider: Provider,
    picked: String?,
    ui: ModelSetupUi,
    actions: SpeechPickActions,
    testing: Boolean,
) {
    rows.forEachIndexed { i, model ->
        RadioRow(
            label = provider.models.firstOrNull { it.id == model }?.displayName ?: model,
            selected = model == picked,
            onClick = { actions.pickModel(provider.id, model) },
            divider = i > 0,
            enabled = !testing && ui.speechTesting == null,
            modifier = Modifier.testTag("speech-model-$model"),
        )
    }
}

/** The Doubao credential fields: app ID and access key in [legacy] mode, else the API key. */
@Composable
fun DoubaoSetupFields(
    legacy: Boolean,
    appId: String,
    accessKey: String,
    apiKey: String,
    onAppId: (String) -> Unit,
    onAccessKey: (String) -> Unit,
    onApiKey: (String) -> Unit,
) {
    if (legacy) {
        InputRow(tr(R.string.stg_doubao_app_id), appId, onAppId, Modifier.testTag("doubao-app-id"))
        InputRow(tr(R.string.stg_doubao_access_key), accessKey, onAccessKey, Modifier.testTag("doubao-access-key"), secret = true)
    } else {
        InputRow(tr(R.string.stg_doubao_api_key), apiKey, onApiKey, Modifier.testTag("doubao-api-key"), secret = true)
    }
}

/** The Doubao plan: billed by duration or by concurrency. */
@Composable
fun DoubaoPlanFields(resource: String, onResource: (String) -> Unit) {
    RadioRow(
        label = tr(R.string.speech_doubao_duration),
        selected = resource != CONCURRENT,
        onClick = { onResource(DURATION) },
    )
    RadioRow(
        label = tr(R.string.speech_doubao_concurrent),
        selected = resource == CONCURRENT,
        onClick = { onResource(CONCURRENT) },
        divider = true,
    )
}

private const val DURATION = "volc.seedasr.sauc.duration"
private const val CONCURRENT = "volc.seedasr.sauc.concurrent"
