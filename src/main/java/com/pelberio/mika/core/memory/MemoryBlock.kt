package com.pelberio.mika.core.memory

/**
 * An optional message plus the ids of the memory items it relied on.
 */
data class MemoryBlock(
    val message: String?,
    val usedIds: List<String>,
)
