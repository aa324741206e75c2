package com.pelberio.mika.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderPresets
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.NavRow
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.voice.SystemSpeech

/** Text of the models screen. */
object ModelsCopy {
    const val TITLE = "Models"
    const val MAIN = "Main model"
    const val MAIN_NOTE = "Runs chats and tasks."
    const val VISION = "Vision model"
    const val VISION_NOTE = "Looks at the screen when the main model can't see images."
    const val SAME_AS_MAIN = "Same as main model"
    const val SEES_IMAGES = "Main model sees images"
    const val PROVIDERS = "Providers"
    const val ADD_PROVIDER = "Add provider"
    const val NAME = "Name"
    const val BASE_URL = "Base URL"
    const val API_KEY = "API key"
    const val ADD = "Check and add"
    const val ADDING = "Checking…"
    const val URL_NEEDED = "Enter the provider's base URL"
    const val LISTING = "Listing models…"
    const val NO_MODELS = "This provider lists no models."
    const val DELETE = "Delete"
    const val DELETE_CONFIRM = "Tap again to delete"
    const val MORE = "More"
    const val SPEECH = "Speech model"
    const val USAGE = "Usage"
    const val NO_PROVIDERS = "Add a provider by its base URL and API key to pick a model."
    val KINDS = listOf(ProviderConfig.Kind.OpenAiCompat to "OpenAI-compatible", ProviderConfig.Kind.Anthropic to "Anthropic")

    /** The name a provider is shown by. */
    fun providerName(provider: Provider): String = provider.name.ifBlank { provider.baseUrl }

    fun roleTitle(role: ModelRole): String = if (role == ModelRole.Main) MAIN else VISION
}

/**
 * The models page from Settings: the Kelvin account, the main and vision model pickers, the
 * providers (add, list again, delete), and the way to the speech-model and usage pages.
 */
@Composable
fun ModelsScreen(
    store: ProviderStore,
    onBack: () -> Unit,
    onOpenSpeech: () -> Unit,
    onOpenUsage: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val vm = remember {
        ModelSetupViewModel(store, scope, capability = { SystemSpeech.capability(context.applicationContext, false) })
    }
    val ui by vm.state.collectAsState()
    LaunchedEffect(Unit) { vm.ensureListed() }
    PageScaffold(ModelsCopy.TITLE, onBack) {
        (context.applicationContext as? MikaApp)?.let { KelvinAccountCard(it.kelvinAccount) }
        RolePicker(ui, vm, ModelRole.Main)
        ui.configOf(ModelRole.Main)?.let { main ->
            GroupCard {
                ListRow(null, ModelsCopy.SEES_IMAGES, trailing = {
                    MikaSwitch(main.capabilities.vision, { vm.setVision(main.id, it) }, Modifier.testTag("model-sees-images"))
                })
            }
        }
        RolePicker(ui, vm, ModelRole.Vision)
        ProviderList(ui, vm)
        GroupLabel(ModelsCopy.MORE)
        GroupCard {
            NavRow(Icons.Rounded.Mic, ModelsCopy.SPEECH, onOpenSpeech, Modifier.testTag("models-speech"))
            NavRow(Icons.Rounded.BarChart, ModelsCopy.USAGE, onOpenUsage, Modifier.testTag("models-usage"))
        }
    }
}

/** One role's choices: each provider's listed models (first 80), and "same as main" for vision. */
@Composable
internal fun RolePicker(ui: ModelSetupUi, vm: ModelSetupViewModel, role: ModelRole) {
    GroupLabel(ModelsCopy.roleTitle(role))
    if (role == ModelRole.Vision) {
        GroupCard {
            RadioRow(ModelsCopy.SAME_AS_MAIN, ui.roles.vision == null, { vm.clearRole(ModelRole.Vision) }, ModelsCopy.VISION_NOTE)
        }
    }
    if (ui.providers.isEmpty() && role == ModelRole.Main) FooterNote(ModelsCopy.NO_PROVIDERS)
    for (provider in ui.providers) {
        GroupLabel(ModelsCopy.providerName(provider))
        GroupCard {
            provider.models.filter { it.isChatCompletionModel }.take(80).forEachIndexed { i, model ->
                val name = model.displayName.ifBlank { model.id }
                RadioRow(
                    name,
                    ui.picked(role, provider.id, model.id),
                    { vm.pick(role, provider.id, model.id) },
                    note = if (role == ModelRole.Vision && model.vision == true) "👁" else null,
                    divider = i > 0,
                    modifier = Modifier.testTag("model-${role.name.lowercase()}-${model.id}"),
                )
            }
            if (provider.models.isEmpty()) {
                Text(
                    if (provider.id in ui.listing) ModelsCopy.LISTING else ModelsCopy.NO_MODELS,
                    Modifier.padding(16.dp),
                    color = MikaTheme.colors.ink3,
                )
            }
        }
        ui.errors[provider.id]?.let { FooterNote(it, Modifier.testTag("provider-error"), color = MikaTheme.colors.bad) }
    }
}

/** The providers with delete (tap twice) and the add-provider form. */
@Composable
internal fun ProviderList(ui: ModelSetupUi, vm: ModelSetupViewModel) {
    var confirming by remember { mutableStateOf<String?>(null) }
    var adding by remember { mutableStateOf(ui.providers.none { it.signIn == null }) }
    GroupLabel(ModelsCopy.PROVIDERS)
    GroupCard {
        for (provider in ui.providers) {
            val confirm = confirming == provider.id
            ListRow(
                Icons.Rounded.Cloud,
                ModelsCopy.providerName(provider),
                subtitle = provider.baseUrl,
                // The account's provider goes with sign-out, not here.
                onClick = if (provider.signIn != null) null else {
                    { if (confirm) { vm.removeProvider(provider.id); confirming = null } else confirming = provider.id }
                },
                trailing = if (provider.signIn != null) null else {
                    {
                        Text(
                            if (confirm) ModelsCopy.DELETE_CONFIRM else ModelsCopy.DELETE,
                            color = if (confirm) MikaTheme.colors.bad else MikaTheme.colors.ink3,
                        )
                    }
                },
            )
        }
        ListRow(
            Icons.Rounded.Add, ModelsCopy.ADD_PROVIDER, valueColor = MikaTheme.colors.accent,
            onClick = { adding = !adding }, modifier = Modifier.testTag("add-provider"),
        )
    }
    if (adding) ProviderForm(ui, vm) { adding = false }
}

/** Name, kind, base URL and key of a new provider; it is added once its models list. */
@Composable
internal fun ProviderForm(ui: ModelSetupUi, vm: ModelSetupViewModel, onAdded: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf(0) }
    var url by remember { mutableStateOf("") }
    var key by remember { mutableStateOf("") }
    GroupCard {
        SegmentedControl(ModelsCopy.KINDS.map { it.second }, kind, { kind = it }, Modifier.padding(horizontal = 16.dp))
        InputRow(ModelsCopy.NAME, name, { name = it }, Modifier.testTag("provider-name"))
        InputRow(
            ModelsCopy.BASE_URL, url, { url = it }, Modifier.testTag("provider-url"),
            hint = ProviderPresets.all.first { it.kind == ModelsCopy.KINDS[kind].first }.baseUrl,
            keyboardType = KeyboardType.Uri,
        )
        InputRow(ModelsCopy.API_KEY, key, { key = it }, Modifier.testTag("provider-key"), keyboardType = KeyboardType.Password, secret = true)
        MikaButton(
            if (ui.adding) ModelsCopy.ADDING else ModelsCopy.ADD,
            {
                vm.addProvider(name, ModelsCopy.KINDS[kind].first, url, key) {
                    name = ""; url = ""; key = ""
                    onAdded()
                }
            },
            Modifier.fillMaxWidth().padding(16.dp).testTag("provider-add"),
            enabled = !ui.adding,
        )
    }
    ui.addError?.let { FooterNote(it, Modifier.testTag("provider-add-error"), color = MikaTheme.colors.bad) }
}
