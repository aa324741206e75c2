package com.pelberio.mika.settings

/** The two memory switches: [use] puts memories into the agent's prompt, [learn] lets it propose new ones. */
data class MemorySwitches(
    val use: Boolean = true,
    val learn: Boolean = true,
)
