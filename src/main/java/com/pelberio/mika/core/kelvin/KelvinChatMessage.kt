/*
 * One chat message: id, role and text, plus an optional task id.
 */
package com.pelberio.mika.core.kelvin

data class KelvinChatMessage(
    val id: String,
    val role: String,
    val text: String,
    val taskId: String? = null,
)
