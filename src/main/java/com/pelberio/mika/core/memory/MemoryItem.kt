package com.pelberio.mika.core.memory

import kotlinx.serialization.Serializable

/** What a memory is about; the memory screen groups rows by it (names are stored as they are). */
@Suppress("EnumEntryName")
@Serializable
enum class MemoryKind { fact, preference, procedure }

/**
 * One remembered item. [pending] marks a draft the agent learned that waits for approval;
 * [replaces] is the id of the item such a draft would replace once approved.
 */
@Serializable
data class MemoryItem(
    val id: String,
    val kind: MemoryKind,
    val content: String,
    val keywords: List<String> = emptyList(),
    val pinned: Boolean = false,
    val source: String = "",
    val replaces: String? = null,
    val pending: Boolean = false,
    val updatedAt: Long = 0,
)
