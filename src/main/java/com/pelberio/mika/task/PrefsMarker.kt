/*
 * Keeps one marker map under a name prefix: the key set sits in name.keys and each value in
 * name.v.key, so load returns null until a save writes that set.
 */
package com.pelberio.mika.task

import android.content.SharedPreferences

/** 把多条标记用 name 前缀存进一个 SharedPreferences 文件。 */
class PrefsMarker(
    private val prefs: SharedPreferences,
    private val name: String,
) : MarkerStore {

    override fun load(): Map<String, String?>? {
        val keys = prefs.getStringSet("$name.keys", null) ?: return null
        return keys.associateWith { k -> prefs.getString("$name.v.$k", null) }
    }

    override fun save(values: Map<String, String>) {
        val e = prefs.edit()
        // Removals and new puts share one editor, so keys dropped from values lose their strings
        // while the later puts win.
        clearInto(e)                                   // 先清旧的(含过期键的值)
        e.putStringSet("$name.keys", values.keys.toSet())
        for ((k, v) in values) e.putString("$name.v.$k", v)
        e.commit()                                     // 同步落盘
    }

    override fun clear() {
        val e = prefs.edit()
        clearInto(e)
        e.commit()
    }

    private fun clearInto(e: SharedPreferences.Editor) {
        prefs.all.keys.filter { it.startsWith("$name.") }.forEach { e.remove(it) }
    }
}
