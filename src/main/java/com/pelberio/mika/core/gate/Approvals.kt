package com.pelberio.mika.core.gate

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether the user lets tasks work on their own (autonomous mode), kept across restarts. */
class Approvals(context: Context) {
    private val prefs = context.getSharedPreferences("approvals", Context.MODE_PRIVATE)
    private val _autonomous = MutableStateFlow(prefs.getBoolean(KEY, false))

    val autonomous: StateFlow<Boolean> = _autonomous

    /** Turns autonomous mode on or off. */
    fun setAutonomous(on: Boolean) {
        prefs.edit().putBoolean(KEY, on).apply()
        _autonomous.value = on
    }

    private companion object {
        const val KEY = "autonomous"
    }
}
