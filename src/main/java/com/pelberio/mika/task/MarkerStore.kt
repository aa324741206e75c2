package com.pelberio.mika.task

/** A small named set of string markers that survives restarts; see [PrefsMarker]. */
interface MarkerStore {
    /** The saved markers, or null when nothing was saved (or after [clear]). */
    fun load(): Map<String, String?>?

    /** Replaces every saved marker with [values]. */
    fun save(values: Map<String, String>)

    fun clear()
}
