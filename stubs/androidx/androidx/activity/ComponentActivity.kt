// STAND-IN for androidx.activity:activity's ComponentActivity. The real AndroidX artifact is an
// Android AAR served only by Google's Maven, which cannot be reached here; Compose comes from the
// desktop artifacts, so this keeps just what Mika calls: an Activity that is a LifecycleOwner and
// keeps the content given to setContent for a host (the start runner, tests) to compose.
package androidx.activity

import android.app.Activity
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * An [Activity] that is a [LifecycleOwner] and holds the Compose content set on it.
 *
 * The lifecycle follows the Activity callbacks. The content is kept in a state so a host that
 * composes it sees a later setContent call.
 */
open class ComponentActivity : Activity(), LifecycleOwner {
    // Unsafe: Robolectric's main thread and the AWT composition thread both touch it.
    private val registry = LifecycleRegistry.createUnsafe(this)

    override val lifecycle: Lifecycle get() = registry

    /** The content given to setContent, or null before it is called. */
    var content: (@Composable () -> Unit)? by mutableStateOf(null)
        internal set

    /** Back callbacks registered by BackHandler, oldest first. */
    internal val backCallbacks = mutableListOf<BackCallback>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    /** Calls the newest enabled back callback; without one, the Activity's own back. */
    @Deprecated("Kept as the platform's entry point for back presses.")
    override fun onBackPressed() {
        val callback = synchronized(backCallbacks) { backCallbacks.lastOrNull { it.enabled } }
        if (callback != null) callback.onBack() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    /** One BackHandler's registration: its current enabled flag and action. */
    internal class BackCallback(var enabled: Boolean, var onBack: () -> Unit)
}
