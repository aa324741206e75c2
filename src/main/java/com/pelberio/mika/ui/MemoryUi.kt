/*
 * Holds the immutable state the memory screen draws from, with defaults for an opening screen and
 * a derived count for the Pending badge.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.core.knowledge.AppKnowledgeStage
import com.pelberio.mika.settings.MemorySwitches

/**
 * Every field has a default, so MemoryUi() is a valid empty state.
 */
data class MemoryUi(
    val segment: Segment = Segment.Memories,
    val query: String = "",
    val pending: List<Row> = emptyList(),
    val rows: List<Row> = emptyList(),
    val brokenNotice: String? = null,
    val switches: MemorySwitches = MemorySwitches(),
    val message: String? = null,
    val clearStage: Int = 0,
    val skills: SkillsUi = SkillsUi(),
) {
    /** The badge on "Pending": memory drafts + skill drafts + draft app knowledge. */
    val pendingCount: Int
        get() = pending.size + skills.drafts.size +
            skills.appKnowledge.count { it.stage == AppKnowledgeStage.Draft }
}
