// STAND-IN for compose-ui-android's LocalContext. Compose comes from the desktop artifacts here
// (Google's Maven, which serves the Android AAR, cannot be reached), and they have no Context.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

/** The Android Context of the composition; a host provides it (see ActivityHost). */
val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
