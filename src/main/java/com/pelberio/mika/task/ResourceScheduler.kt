package com.pelberio.mika.task

import com.pelberio.mika.cap.web.TabBudget
import com.pelberio.mika.core.uistate.AppWait
import com.pelberio.mika.takeover.TakeoverQueue
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * The shared resources agent tasks contend for: the web tab budget
 * ([tabBudget]), the takeover queue ([takeoverQueue]), the system clipboard
 * ([clipboard], a fair lock), and per-app holds keyed by package
 * ([reserveApp]).
 *
 * [stillUsed] is rechecked on every acquisition, so a hold whose owner no
 * longer uses the app does not block others.
 */
class ResourceScheduler(
    val tabBudget: TabBudget = TabBudget(),
    val takeoverQueue: TakeoverQueue = TakeoverQueue(),
    val clipboard: java.util.concurrent.locks.ReentrantLock =
        java.util.concurrent.locks.ReentrantLock(true),
) {
    /**
     * Package -> the owner holding it. One owner per package.
     */
    private val apps = HashMap<String, String>()
    // Owner -> the package it waits for, for as long as it waits. Together with
    // the grants this is the waits-for graph the deadlock check walks.
    private val waiting = HashMap<String, String>()

    // Bumped on every release so waiters wake at once instead of only on
    // their poll interval.
    private val released = MutableStateFlow(0L)

    @Synchronized
    fun reserveApp(
        packageName: String,
        owner: String,
        holderActive: (String) -> Boolean,
        stillUsed: () -> Boolean,
    ): Boolean {
        if (!appFree(packageName, owner, holderActive, stillUsed)) return false
        apps[packageName] = owner
        return true
    }

    @Synchronized
    fun appFree(
        packageName: String,
        owner: String,
        holderActive: (String) -> Boolean,
        stillUsed: () -> Boolean,
    ): Boolean {
        val held = apps[packageName] ?: return true
        // An owner's own hold never blocks it. A hold whose holder is inactive, or when stillUsed
        // is false, counts as free.
        return held == owner || !holderActive(held) || !stillUsed()
    }

    /** Drops every app [owner] holds and its pending wait, waking waiters
     *  if anything was freed. */
    @Synchronized
    fun releaseOwner(owner: String) {
        waiting.remove(owner)
        // removeAll on the values view drops the matching map entries.
        if (apps.values.removeAll { it == owner }) released.value++ // wake waiters
    }

    @Synchronized
    fun appHolder(packageName: String): String? = apps[packageName]

    /**
     * Waits until [free] reports the app free, rechecking on every release or
     * after [pollMs]. Returns [AppWait.WouldDeadlock] without waiting if
     * [owner] waiting on [packageName] would close a cycle, and
     * [AppWait.TimedOut] after [timeoutMs].
     */
    suspend fun awaitApp(
        packageName: String,
        owner: String,
        timeoutMs: Long,
        holderActive: (String) -> Boolean,
        free: suspend () -> Boolean,
        pollMs: Long = POLL_MS,
    ): AppWait {
        if (!startWaiting(owner, packageName, holderActive)) return AppWait.WouldDeadlock
        try {
            return withTimeoutOrNull(timeoutMs) {
                while (true) {
                    if (free()) return@withTimeoutOrNull AppWait.Free
                    // The snapshot taken after free() is what the next release must differ from.
                    val seen = released.value
                    withTimeoutOrNull(pollMs) { released.first { it != seen } }
                }
                // Needed only to give the block a type. The loop exits only by returning or timing
                // out.
                @Suppress("UNREACHABLE_CODE") error("unreachable")
            } ?: AppWait.TimedOut
        } finally {
            // Runs on timeout and cancellation too, so a stale wait edge can't make later checks
            // report a false deadlock.
            stopWaiting(owner)
        }
    }

    @Synchronized
    private fun startWaiting(
        owner: String,
        packageName: String,
        holderActive: (String) -> Boolean,
    ): Boolean {
        // A refused wait leaves no edge in the graph.
        if (wouldDeadlock(owner, packageName, holderActive)) return false
        waiting[owner] = packageName
        return true
    }

    @Synchronized
    private fun stopWaiting(owner: String) {
        waiting.remove(owner)
    }

    /** The active holder of [packageName], if any. */
    private fun holderOf(
        holderActive: (String) -> Boolean,
        packageName: String,
    ): String? = apps[packageName]?.takeIf(holderActive)

    /**
     * True when [owner] waiting on [packageName] closes a cycle: following
     * holder -> the package it waits on -> that package's holder leads back to
     * [owner].
     */
    private fun wouldDeadlock(
        owner: String,
        packageName: String,
        holderActive: (String) -> Boolean,
    ): Boolean {
        // No active holder, or owner already holds it: no cycle.
        var at = holderOf(holderActive, packageName)?.takeIf { it != owner } ?: return false
        val visited = HashSet<String>()
        // Stops at a cycle that doesn't pass through owner. Example: A holds x and waits on y, B
        // holds y; B waiting on x goes x -> A -> y -> B, so it returns true.
        while (visited.add(at)) {
            val onward = waiting[at] ?: return false // the holder isn't waiting
            at = holderOf(holderActive, onward) ?: return false // ...or waits on an app no active task holds
            if (at == owner) return true
        }
        return false
    }

    private companion object {
        const val POLL_MS = 1_000L
    }
}
