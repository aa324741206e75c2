package com.pelberio.mika.task

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.GateReason
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.i18n.tr
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * The "may this step start?" gate. [pass] holds the caller while the user is
 * on the page, while the shell is down or the phone was moved away (for
 * phone steps), and while the device is locked; it returns once none of
 * these hold.
 *
 * Pauses are released by a counted resume ([resume], or [resumeRemote] for a
 * remote tap). A phone-only wait ([pauseForUser]) cannot be resumed remotely.
 */
class TaskGate(
    private val locked: StateFlow<Boolean>,
    private val shellAvailable: StateFlow<Boolean>,
    private val moveBack: suspend () -> Boolean,
) {
    companion object {
        val LOCKED = GateReason("waiting_unlock")

        fun paused(why: String) = GateReason("paused", why, true)
        fun userStep(why: String) = GateReason("waiting_user", why, needsYou = true)

        fun pickCopy(app: String?) = app?.let { tr(R.string.gate_pick_app, it) } ?: tr(R.string.gate_pick_system)
        fun finishCopy(app: String?) = app?.let { tr(R.string.gate_finish_app, it) } ?: tr(R.string.gate_finish_unknown)

        val MOVED_AWAY get() = tr(R.string.gate_moved_away)
        val MOVE_BACK_FAILED get() = tr(R.string.gate_move_back_failed)
        val SHELL_DOWN get() = tr(R.string.gate_shell_down)
        val USER_ON_PAGE get() = tr(R.string.gate_user_on_page)
    }

    private val movedAway = MutableStateFlow(false)
    private val userOnPage = MutableStateFlow(false)

    /**
     * How many times the user has resumed, counted. Waits watch for this
     * count to move past a baseline rather than for a state flag, so a resume
     * that happens between two observations is not missed.
     */
    private val resumes = MutableStateFlow(0)

    /**
     * Set while a pause exists that a remote tap may resume. Phone-only waits
     * are excluded entirely.
     */
    private var remotePausePending = false
    @Volatile private var resumesAtMove = 0

    /** Guards the pause flags and the resume baselines. */
    private val resumeLock = Any()

    /** Marks the phone as moved away; the first move records the resume count. */
    fun onTaskMovedAway() {
        synchronized(resumeLock) {
            // Only the first move records the baseline. If the resume count is 3 at the move and
            // the user resumes to 4 before pass() arrives, the wait below returns at once.
            if (!movedAway.value) resumesAtMove = resumes.value
            movedAway.value = true
            remotePausePending = true
        }
    }
    val movedAwayPending: Boolean get() = movedAway.value

    /** The user is on the page right now. Cleared by [resume]. */
    fun onUserOnPage() {
        synchronized(resumeLock) { userOnPage.value = true; remotePausePending = true }
    }
    val userOnPagePending: Boolean get() = userOnPage.value

    /**
     * User resumed. Clears the user-on-page wait and counts the resume, so a
     * wait already in progress gets released by the bump it is watching
     * rather than by a state it might never see.
     */
    fun resume() {
        synchronized(resumeLock) {
            remotePausePending = false
            resumes.update { it + 1 }
            userOnPage.value = false
        }
        // movedAway is NOT cleared here; it clears only after pass() has
        // moved the phone back.
    }

    /**
     * Remote entry point: whether a remote resume would be accepted now. Not
     * during a phone-only wait or while the device is locked.
     */
    internal fun canResumeRemote(current: () -> Boolean): Boolean {
        return synchronized(resumeLock) {
            // current() is evaluated last and under the lock, so it sees the same pause state as
            // the checks before it.
            remotePausePending && !phoneOnlyWait && !locked.value &&
                current()
        }
    }

    internal fun resumeRemote(claim: () -> Boolean): Boolean {
        return synchronized(resumeLock) {
            // claim() runs inside the lock and only after the other checks pass, so whatever it
            // claims is always followed by resume().
            if (remotePausePending && !phoneOnlyWait && !locked.value &&
                claim()
            ) {
                // resume() takes resumeLock again while it is already held here; JVM monitors are
                // reentrant, so this does not deadlock.
                resume()
                true
            } else false
        }
    }

    /**
     * Waits until a step may start. [phone] is read afresh on every round;
     * the shell and moved-away checks apply only when it is true.
     */
    suspend fun pass(phone: () -> Boolean = { true }, setWaiting: (TaskState?) -> Unit) {
        while (true) {
            // Read fresh on each round, because a wait may change which checks apply.
            val phoneStep = phone()
            when {
                // The user is on the page; checked first.
                userOnPage.value -> {
                    setWaiting(TaskState.Held(paused(USER_ON_PAGE)))
                    // After leaving the page, the loop checks every condition again rather than
                    // returning.
                    userOnPage.first { !it }
                }
                // Without the shell the phone step cannot run; wait for a resume.
                phoneStep && !shellAvailable.value -> pauseUntilResume(SHELL_DOWN, setWaiting)
                phoneStep && movedAway.value -> {
                    // Wait for a resume after the one recorded when the phone was moved away.
                    pauseUntilResume(MOVED_AWAY, setWaiting, resumesAtMove)
                    // Do not clear until the phone has actually been carried
                    // back. A failed attempt waits for another explicit resume.
                    while (shellAvailable.value && !moveBack()) {
                        pauseUntilResume(MOVE_BACK_FAILED, setWaiting)
                    }
                    // movedAway stays set if the shell went down, so a later round moves the phone
                    // back again.
                    if (shellAvailable.value) movedAway.value = false
                }
                locked.value -> {
                    // A remote resume is refused while locked, so no remote-resumable pause is
                    // left open.
                    synchronized(resumeLock) {
                        remotePausePending = false
                        setWaiting(TaskState.Held(LOCKED))
                    }
                    locked.first { !it }
                }
                else -> {
                    synchronized(resumeLock) {
                        remotePausePending = false
                        setWaiting(null)
                    }
                    return
                }
            }
        }
    }

    /**
     * Phone-only pause: waits for the next resume and cannot be resumed
     * remotely while it lasts.
     */
    suspend fun pauseForUser(why: String, setWaiting: (TaskState?) -> Unit) {
        val baseline = synchronized(resumeLock) {
            phoneOnlyWait = true
            remotePausePending = false
            val current = resumes.value
            setWaiting(TaskState.Held(GateReason("paused", why, true, true)))
            current
        }
        try {
            // Compares against the baseline taken in the critical section, so a resume made after
            // that point still releases the wait.
            resumes.first { it != baseline }
        } finally {
            // Runs in finally so that cancellation does not leave remote resumes blocked.
            synchronized(resumeLock) { phoneOnlyWait = false }
        }
    }

    private var phoneOnlyWait = false

    /**
     * Waits for the resume count to move past [seen], or past the current
     * count when [seen] is null.
     */
    private suspend fun pauseUntilResume(why: String, setWaiting: (TaskState?) -> Unit, seen: Int? = null) {
        // The wait state and the counter baseline are set in the same
        // critical section.
        val baseline = synchronized(resumeLock) {
            remotePausePending = true
            // With a seen value, resumes made since that count still release this wait.
            val current = seen ?: resumes.value
            setWaiting(TaskState.Held(paused(why)))
            current
        }
        resumes.first { it != baseline }
    }
}
