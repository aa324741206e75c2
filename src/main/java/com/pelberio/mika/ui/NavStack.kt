package com.pelberio.mika.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue

/**
 * Back stack of [Route]s with Chat as the permanent floor.
 *
 * Held in saveable state (see [rememberNavStack]); [saver] stores it as route names plus a marker
 * for whether the screens above Chat were opened from the drawer.
 */
class NavStack(
    initial: List<Route> = listOf(Route.Chat),
    //   Were the screens above Chat opened from the drawer? Only kept when there is something
    //   above Chat.
    fromDrawer: Boolean = false,
) {
    /** The stack, base first. Never empty: Chat is the floor. */
    var stack by mutableStateOf(initial.normalized())
        /**
         * Only NavStack's own methods assign this, so the Chat floor rule cannot be bypassed.
         */
        private set

    /**
     * Set when Back pops the last screen above Chat and that stack was opened from the drawer.
     * The UI is expected to consume this — open the drawer, then call [drawerReopened] — leaving
     * the stack sitting at Chat underneath. Observable so the UI needn't poll.
     */
    var reopenDrawer by mutableStateOf(false)
        /**
         * Cleared only by drawerReopened or reset; show leaves it untouched.
         */
        private set

    //   Whether [stack] sits above Chat because a drawer item was pressed. Only then does Back
    //   down to Chat ask for the drawer again.
    private var fromDrawer = fromDrawer && stack.size > 1

    /** The screen on top. */
    val current: Route get() = stack.last()
    /**
     * True only when something sits above Chat; Chat itself is never popped.
     */
    val canGoBack: Boolean get() = stack.size > 1

    /**
     * Push onto the current stack.
     *
     * `Route.Chat` is the home, not a pushable target: pushing it RESETS.
     *
     * Re-pushing the top is a no-op, so key-repeat and a double tap can't double the stack.
     */
    fun push(route: Route) {
        // This also clears fromDrawer and reopenDrawer, so pushing Chat never triggers a drawer
        // reopen.
        if (route == Route.Chat) return reset()
        // For example, pushing Settings twice on [Chat, Settings] leaves the stack unchanged.
        if (current == route) return
        stack = stack + route
    }

    /**
     * Open a screen from the DRAWER. Identical to [push] except it remembers the origin, so that
     * backing out of it down to Chat raises [reopenDrawer].
     */
    fun pushFromDrawer(route: Route) {
        // Set before push, because push(Route.Chat) resets and clears it again.
        fromDrawer = true
        push(route)
    }

    /** Pop one level. Returns false when there was nothing to pop (the OS should take Back). */
    fun back(): Boolean {
        if (!canGoBack) return false
        stack = stack.dropLast(1)
        // Example: [Chat, Settings] opened from the drawer pops to [Chat], which raises
        // reopenDrawer once.
        if (!canGoBack && fromDrawer) {
            // One-shot: the origin is spent now that Chat is reached.
            fromDrawer = false
            reopenDrawer = true
        }
        return true
    }

    /** The UI opened the drawer in response to [reopenDrawer]; clear the request. */
    fun drawerReopened() {
        reopenDrawer = false
    }

    /** Replace the stack with just [route] on top of Chat, forgetting the drawer origin. */
    fun show(route: Route) {
        // The result is always [Chat, route]; show(Route.Chat) gives just [Chat].
        fromDrawer = false
        stack = listOf(route).normalized()
    }

    /** Forget everything and return to Chat — the root. */
    fun reset() {
        fromDrawer = false
        reopenDrawer = false
        stack = listOf(Route.Chat)
    }

    /**
     * Restoring an empty or unrecognised name list still yields [Chat], because normalized adds
     * the floor.
     */
    companion object {
        /**
         * Saves the stack as data: the route NAMES, plus [DRAWER_MARK] when the stack was opened
         * from the drawer.
         */
        val saver: Saver<NavStack, ArrayList<String>> =
            Saver(
                save = {
                    val names = it.stack.map(Route::name)
                    ArrayList(names + listOfNotNull(DRAWER_MARK.takeIf { _ -> it.fromDrawer }))
                },
                restore = { names ->
                    NavStack(
                        initial = names.mapNotNull { n -> Route.entries.firstOrNull { it.name == n } },
                        fromDrawer = names.contains(DRAWER_MARK),
                    )
                },
            )

        /**
         * Must differ from every Route name; restore drops names that match no Route, which keeps
         * this mark out of the stack.
         */
        private const val DRAWER_MARK = "fromDrawer"

        /** Chat is always the floor: it goes first and every other Chat entry is dropped. */
        private fun List<Route>.normalized(): List<Route> = listOf(Route.Chat) + filterNot { it == Route.Chat }
    }
}
