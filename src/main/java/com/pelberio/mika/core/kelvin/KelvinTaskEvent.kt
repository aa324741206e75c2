/*
 * One task event: a sequence number, a kind and its text.
 */
package com.pelberio.mika.core.kelvin

data class KelvinTaskEvent(
    val seq: Int,
    val kind: String,
    val text: String,
)
