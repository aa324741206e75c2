package com.pelberio.mika.settings

import android.content.Context
import android.content.SharedPreferences
import com.pelberio.mika.capsule.CapsuleMode

/** How quickly the agent acts on the phone: waits between steps grow from [Fast] to [Careful]. */
enum class OperatingPace { Careful, Normal, Fast }

/** Developer speed switches. */
data class SpeedFlags(
    /** Tasks may run side by side on separate virtual displays. */
    val parallelTasks: Boolean = false,
)

/**
 * The app's behaviour switches, kept in SharedPreferences so they survive a restart. Read with
 * the getters (each reads the stored value), written with the setters.
 */
class FeatureFlags private constructor(private val prefs: SharedPreferences) {

    fun parallelMax(): Int = prefs.getInt(PARALLEL_MAX, 2)
    fun setParallelMax(v: Int) = prefs.edit().putInt(PARALLEL_MAX, v).apply()

    /** Keep the screen on while a task runs. */
    fun keepScreenOn(): Boolean = prefs.getBoolean(KEEP_SCREEN_ON, true)
    fun setKeepScreenOn(v: Boolean) = prefs.edit().putBoolean(KEEP_SCREEN_ON, v).apply()

    /** Mute the app being operated while a task runs. */
    fun muteTarget(): Boolean = prefs.getBoolean(MUTE_TARGET, false)
    fun setMuteTarget(v: Boolean) = prefs.edit().putBoolean(MUTE_TARGET, v).apply()

    fun operatingPace(): OperatingPace =
        OperatingPace.entries.firstOrNull { it.name == prefs.getString(PACE, null) } ?: OperatingPace.Normal
    fun setOperatingPace(v: OperatingPace) = prefs.edit().putString(PACE, v.name).apply()

    /** The agent may change Mika's own settings when asked to. */
    fun selfConfig(): Boolean = prefs.getBoolean(SELF_CONFIG, false)
    fun setSelfConfig(v: Boolean) = prefs.edit().putBoolean(SELF_CONFIG, v).apply()

    /** Most steps one task may take before it stops and asks. */
    fun taskStepLimit(): Int = prefs.getInt(STEP_LIMIT, DEFAULT_STEP_LIMIT)
    fun setTaskStepLimit(v: Int) = prefs.edit().putInt(STEP_LIMIT, v).apply()

    fun capsuleMode(): CapsuleMode =
        CapsuleMode.entries.firstOrNull { it.name == prefs.getString(CAPSULE, null) } ?: CapsuleMode.DEFAULT
    fun setCapsuleMode(v: CapsuleMode) = prefs.edit().putString(CAPSULE, v.name).apply()

    fun speedFlags(): SpeedFlags = SpeedFlags(parallelTasks = prefs.getBoolean(PARALLEL_TASKS, false))
    fun setSpeed(v: SpeedFlags) = prefs.edit().putBoolean(PARALLEL_TASKS, v.parallelTasks).apply()

    companion object {
        private const val PREFS = "feature_flags"
        private const val PARALLEL_MAX = "parallel_max"
        private const val KEEP_SCREEN_ON = "keep_screen_on"
        private const val MUTE_TARGET = "mute_target"
        private const val PACE = "operating_pace"
        private const val SELF_CONFIG = "self_config"
        private const val STEP_LIMIT = "task_step_limit"
        private const val CAPSULE = "capsule_mode"
        private const val PARALLEL_TASKS = "parallel_tasks"

        /** Step limits the during-work page offers. */
        val STEP_LIMITS = listOf(30, 60, 100, 200)
        const val DEFAULT_STEP_LIMIT = 60

        /** Flags over the app's prefs; cheap, so callers may make one whenever they need it. */
        fun get(context: Context): FeatureFlags =
            FeatureFlags(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }
}
