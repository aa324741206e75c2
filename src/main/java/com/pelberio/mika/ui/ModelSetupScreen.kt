package com.pelberio.mika.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import com.pelberio.mika.voice.SystemSpeech

/** Text of the onboarding model step and the speech-model page's trial. */
object ModelSetupCopy {
    const val TITLE = "Pick a model"
    const val HINT = "Mika needs a language model. Add a provider with its base URL and API key, then pick the main model."
    const val DONE = "Done"
    const val LATER = "Later"
    const val TESTING = "Trying the model…"
}

/**
 * The onboarding model step (also reachable outside it): add a provider, pick the main model.
 * [onBack] leaves the step; [onDone] finishes it, enabled once a main model is picked
 * ([inFlow] lets it be skipped during onboarding).
 */
@Composable
fun ModelSetupScreen(
    store: ProviderStore,
    inFlow: Boolean,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val vm = remember {
        ModelSetupViewModel(store, scope, capability = { SystemSpeech.capability(context.applicationContext, false) })
    }
    val ui by vm.state.collectAsState()
    PageScaffold(ModelSetupCopy.TITLE, onBack) {
        Text(ModelSetupCopy.HINT, Modifier.padding(vertical = 8.dp), color = MikaTheme.colors.ink2, style = MikaType.body)
        ProviderList(ui, vm)
        RolePicker(ui, vm, ModelRole.Main)
        val ready = ui.roles.main != null
        MikaButton(
            if (ready || !inFlow) ModelSetupCopy.DONE else ModelSetupCopy.LATER,
            onDone,
            Modifier.fillMaxWidth().padding(top = 16.dp).testTag("model-setup-done"),
        )
    }
}
