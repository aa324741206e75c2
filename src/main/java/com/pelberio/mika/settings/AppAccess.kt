package com.pelberio.mika.settings

import android.content.Context

/** Apps the agent may not open or operate, kept by package name in SharedPreferences. */
object AppAccess {
    private const val PREFS = "app_access"
    private const val BLOCKED = "blocked"

    fun blocked(context: Context): Set<String> =
        prefs(context).getStringSet(BLOCKED, emptySet()).orEmpty().toSet()

    /** Allows or blocks [pkg]. */
    fun setBlocked(context: Context, pkg: String, blocked: Boolean) {
        val now = blocked(context).let { if (blocked) it + pkg else it - pkg }
        prefs(context).edit().putStringSet(BLOCKED, now).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
