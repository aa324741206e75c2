// STAND-IN for compose-ui-android's AndroidView. The desktop Compose artifacts used here (the
// Android AAR is on Google's Maven, not reachable) cannot embed an Android View, so this builds the
// View with the factory, runs update on it, and draws an empty box in its place.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/** Builds a View with [factory] once, runs [update] on each composition, [onRelease] on leaving. */
@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    onReset: ((T) -> Unit)? = null,
    onRelease: (T) -> Unit = {},
    update: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val view = remember(context) { factory(context) }
    SideEffect { update(view) }
    DisposableEffect(view) { onDispose { onRelease(view) } }
    Box(modifier)
}
