// STAND-IN for androidx.activity:activity-compose (setContent, BackHandler). The real AndroidX
// artifact is an Android AAR from Google's Maven, which cannot be reached here. setContent keeps
// the content on the ComponentActivity; ActivityHost is this stand-in's way for a host (the start
// runner, tests) to compose it, since no Android window draws Compose here.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner

/** Sets the activity's Compose content, which a host composes through [ActivityHost]. */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = content
}

/** Composes [activity]'s content with LocalContext and LocalLifecycleOwner set to the activity. */
@Composable
fun ActivityHost(activity: ComponentActivity) {
    CompositionLocalProvider(
        LocalContext provides activity,
        LocalLifecycleOwner provides activity,
        LocalActivity provides activity,
    ) {
        activity.content?.invoke()
    }
}

/** The activity a host composes, so BackHandler can register with it. */
private val LocalActivity = androidx.compose.runtime.staticCompositionLocalOf<ComponentActivity?> { null }

/**
 * Calls [onBack] on a back press while [enabled]. The newest enabled handler wins; it is
 * registered with the activity while in the composition.
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalActivity.current
        ?: (LocalContext.current as? ComponentActivity)
        ?: return
    val currentOnBack = rememberUpdatedState(onBack)
    val callback = remember { ComponentActivity.BackCallback(enabled) { currentOnBack.value() } }
    SideEffect { callback.enabled = enabled }
    DisposableEffect(activity) {
        synchronized(activity.backCallbacks) { activity.backCallbacks.add(callback) }
        onDispose { synchronized(activity.backCallbacks) { activity.backCallbacks.remove(callback) } }
    }
}
