package com.pelberio.mika.core.memory

/** One memory change: the [undoToken] that reverts it plus the item states involved. */
sealed interface Change {
    val undoToken: String

    data class Added(val item: MemoryItem, override val undoToken: String) : Change

    /**
     * Keeps both states: before is the item prior to the update, item after it.
     */
    data class Updated(val item: MemoryItem, val before: MemoryItem, override val undoToken: String) : Change

    data class Forgot(val before: MemoryItem, override val undoToken: String) : Change
}
